public class Globals extends GameState {}
