/** Stand-in for the game client's login screen class, which can't be had here. */
final class LoginScreen {
    static int colour(String sprite) {
        return sprite.equals("sl_button") ? 0x00ffff00 : 0;
    }
}
