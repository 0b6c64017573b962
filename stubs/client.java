/**
 * Stand-in for the game client's main class, which can't be had here: it shows its welcome text
 * and the colour its login screen gives the login button.
 */
public class client {
    static final String WELCOME = "Welcome to RuneScape";

    public static void main(String[] arguments) {
        System.out.println(WELCOME);
        System.out.println(String.format("%06x", LoginScreen.colour("sl_button")));
    }
}
