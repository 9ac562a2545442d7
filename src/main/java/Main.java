public class Main extends GameState {}
