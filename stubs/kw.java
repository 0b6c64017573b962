/**
 * Stand-in for the game client's player type class, which can't be had here: only the members the
 * chat hooks use. Type and frame are stored encoded, as extend() expects to decode them.
 */
public class kw {
    int ai;
    int av;
    boolean ay;
    boolean ar;

    kw(int type, int frame, boolean unused, boolean admin, boolean owner) {
        ai = type * 2109779621;
        av = frame * 605220719;
        ay = admin;
        ar = owner;
    }

    /** The native types 0 to 17: type 2 is staff, types 13 to 17 show frames 41 to 45. */
    static kw[] aj() {
        var types = new kw[18];
        for (int type = 0; type < types.length; type++) {
            types[type] = new kw(type, type < 13 ? type : type + 28, false, type == 2, false);
        }
        return types;
    }
}
