/*
 * Checks that CaligoChatRankIcons alters chat rank data only when user.home lies under a Caligo
 * folder. Each case moves user.home into a JUnit temporary directory, and the real value is
 * restored after each test. The cases cover tag expansion per server folder, growing kw.aj()'s 18
 * native types to 29, and refusing clients of the wrong shape.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaligoChatRankIconsTest {
    /**
     * Read before any test moves home, so restoreHome() can put back the real value.
     */
    private final String userHome = System.getProperty("user.home");
    @TempDir Path root;

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    private void home(String path) throws IOException {
        System.setProperty("user.home", Files.createDirectories(root.resolve(path)).toString());
    }

    @Test
    void expandTagSplitsDonorFramesOnlyInsideCaligoHome() throws IOException {
        home("Caligo/client");
        // In a plain Caligo home, tag 62 becomes frame 41 then frame 10, and tag 67 is left
        // unchanged.
        assertEquals("<img=41><img=10>", CaligoChatRankIcons.expandTag("<img=62>"));
        assertEquals("<img=67>", CaligoChatRankIcons.expandTag("<img=67>"));
        home("Other/client");
        assertEquals("<img=62>", CaligoChatRankIcons.expandTag("<img=62>"));
        // Each server folder keeps its own mapping for tag 57: s1 and s17 keep it, while s2 and
        // s16 split it into frames 41 and 2.
        var legacy = Map.of("s1", "<img=57>", "s2", "<img=41><img=2>",
                "s16", "<img=41><img=2>", "s17", "<img=57>");
        for (var server : legacy.entrySet()) {
            home("Caligo/" + server.getKey() + "/client");
            assertEquals(server.getValue(), CaligoChatRankIcons.expandTag("<img=57>"), server.getKey());
        }
    }

    @Test
    void extendAddsCatalogueTypesOnce() throws IOException {
        home("Caligo/client");
        var types = (kw[]) CaligoChatRankIcons.extend(kw.aj());
        // Multiplying each ai by this constant must give 0 to 28 once each, so the 11 added types
        // neither clash with nor skip the natives.
        assertEquals(IntStream.range(0, 29).boxed().toList(),
                Arrays.stream(types).map(type -> type.ai * -1676703443).sorted().toList());
        var owner = types[18];
        assertEquals(18 * 2109779621, owner.ai);
        assertEquals(56 * 605220719, owner.av);
        assertTrue(owner.ay);
        // A second call returns the very same object at index 18, so added types are built once
        // and shared between calls.
        assertSame(owner, ((kw[]) CaligoChatRankIcons.extend(kw.aj()))[18]);
    }

    @Test
    void extendRefusesNativeTypesThatBreakTheCatalogue() throws IOException {
        var natives = kw.aj();
        assertSame(natives, CaligoChatRankIcons.extend(natives));
        home("Caligo/client");
        // One object in two slots trips the duplicate check, and type 13 on frame 40 instead of 41
        // is refused as well.
        natives[1] = natives[0];
        assertEquals("Duplicate native type", assertThrows(IllegalStateException.class,
                () -> CaligoChatRankIcons.extend(natives)).getMessage());
        var moved = kw.aj();
        moved[13] = new kw(13, 40, false, false, false);
        assertThrows(IllegalStateException.class, () -> CaligoChatRankIcons.extend(moved));
    }

    /** Has the 29 types a patched client gives, while its formatter bi stays unpatched. */
    static final class ExtendedTypes {
        static Object aj() {
            return CaligoChatRankIcons.extend(kw.aj());
        }
    }

    @Test
    void capabilityRefusesUnpatchedClientInsideCaligoHome() throws IOException {
        assertEquals("host", CaligoChatRankIcons.capability("host", kw.class));
        home("Caligo/client");
        assertEquals("Required chat providers unavailable", assertThrows(IllegalStateException.class,
                () -> CaligoChatRankIcons.capability("host", kw.class)).getMessage());
        // With 29 types the formatter check fails instead, which shows that the type check runs
        // first.
        assertEquals("Ordered native formatter unavailable", assertThrows(IllegalStateException.class,
                () -> CaligoChatRankIcons.capability("host", ExtendedTypes.class)).getMessage());
    }
}
