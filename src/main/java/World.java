public class World extends GameState {}
