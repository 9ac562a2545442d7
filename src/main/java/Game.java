public class Game extends GameState {}
