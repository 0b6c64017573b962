/** Stand-in for the game client's icon tag formatter, which can't be had here. */
public class bi {
    static String an(int frame, byte unused) {
        return "<img=" + frame + ">";
    }
}
