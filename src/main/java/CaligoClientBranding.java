/*
 * Installs a class-file transformer as a Java agent through premain, and also patches a jar
 * offline through main; both apply the same rewrite. rewrite chains three passes:
 * CaligoChatRankIcons.rewrite, a constant-pool copy that swaps the exact ORIGINAL UTF-8 constant
 * for REPLACEMENT, and recolourLogin. Each pass works on the previous result, and null means the
 * class is unchanged. main writes each changed class under the output directory and checks that
 * exactly one welcome replacement happened and that a second pass changes nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;

public final class CaligoClientBranding {
    private static final String ORIGINAL = "Welcome to RuneScape";
    private static final String REPLACEMENT = "Welcome to Caligo";

    public static void premain(String agentArguments, Instrumentation instrumentation) {
        // If transform throws an exception it does not catch, Instrumentation treats it as
        // returning null, so an IllegalStateException from the chat rewrite leaves that class
        // unpatched. IOException is logged instead.
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                    ProtectionDomain protectionDomain, byte[] original) {
                try {
                    return rewrite(original);
                } catch (IOException exception) {
                    System.err.println("Caligo welcome branding could not be applied to "
                            + className);
                    return null;
                }
            }
        });
    }

    static byte[] rewrite(byte[] original) throws IOException {
        byte[] chat = CaligoChatRankIcons.rewrite(original);
        // Later passes work on the chat-rewritten bytes, so all three changes can land in the same
        // class.
        if (chat != null) original = chat;
        byte[] login = recolourLogin(original);
        // ORIGINAL is ASCII, so its modified UTF-8 bytes equal these bytes. A hit inside a longer
        // constant still leads to a full copy with zero replacements.
        if (!contains(original, ORIGINAL.getBytes(StandardCharsets.UTF_8))) {
            return login != null ? login : chat;
        }
        var input = new DataInputStream(new ByteArrayInputStream(original));
        var bytes = new ByteArrayOutputStream(original.length);
        var output = new DataOutputStream(bytes);

        // Returns null for data that is not a class file.
        if (input.readInt() != 0xcafebabe) return null;
        output.writeInt(0xcafebabe);
        output.writeShort(input.readUnsignedShort());
        output.writeShort(input.readUnsignedShort());
        // Entries are numbered from 1 to count minus 1.
        int constants = input.readUnsignedShort();
        output.writeShort(constants);
        int replacements = 0;

        // Copy the constant pool, replacing matching UTF-8 entries in place.
        for (int index = 1; index < constants; index++) {
            int tag = input.readUnsignedByte();
            output.writeByte(tag);
            switch (tag) {
                case 1 -> {
                    // readUTF and writeUTF use the same two-byte-length modified UTF-8 layout as a
                    // CONSTANT_Utf8 entry. The shorter replacement therefore rewrites its own
                    // length field, and every pool index stays the same.
                    String value = input.readUTF();
                    if (value.equals(ORIGINAL)) {
                        value = REPLACEMENT;
                        replacements++;
                    }
                    output.writeUTF(value);
                }
                case 3, 4 -> output.writeInt(input.readInt());
                // Long and Double entries take two pool slots, so the loop skips the next index.
                case 5, 6 -> {
                    output.writeLong(input.readLong());
                    index++;
                }
                // These tags carry one two-byte index each.
                case 7, 8, 16, 19, 20 -> output.writeShort(input.readUnsignedShort());
                // These tags carry two two-byte values, copied together as one int.
                case 9, 10, 11, 12, 17, 18 -> output.writeInt(input.readInt());
                case 15 -> {
                    output.writeByte(input.readUnsignedByte());
                    output.writeShort(input.readUnsignedShort());
                }
                // The IOException propagates to transform, which logs it and keeps the class
                // unchanged.
                default -> throw new IOException("Unknown constant-pool tag " + tag);
            }
        }
        // Everything after the constant pool is copied unchanged.
        input.transferTo(output);
        original = replacements == 0 ? original : bytes.toByteArray();
        byte[] recoloured = recolourLogin(original);
        // A recoloured class wins. Otherwise the copied bytes are returned when a replacement
        // happened, and the chat result (possibly null) when none did.
        return recoloured != null ? recoloured : replacements == 0 ? chat : original;
    }

    // Turns yellow constants white in methods that reference "sl_button".
    private static byte[] recolourLogin(byte[] original) {
        if (!contains(original, "sl_button".getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        var node = new ClassNode();
        // Only methods containing an LDC of "sl_button" are touched, and in them each LDC of
        // 0x00ffff00 becomes 0x00ffffff. ClassWriter(0) is enough because only a constant's value
        // changes. Null means nothing matched, which lets a second run report no change.
        new ClassReader(original).accept(node, 0);
        int recoloured = 0;
        for (var method : node.methods) {
            boolean loginButton = false;
            for (var instruction : method.instructions) {
                if (instruction instanceof LdcInsnNode ldc
                        && "sl_button".equals(ldc.cst)) loginButton = true;
            }
            if (!loginButton) continue;
            for (var instruction : method.instructions) {
                if (instruction instanceof LdcInsnNode ldc
                        && Integer.valueOf(0x00ffff00).equals(ldc.cst)) {
                    ldc.cst = 0x00ffffff;
                    recoloured++;
                }
            }
        }
        if (recoloured == 0) return null;
        var writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
    /**
     * A plain byte-by-byte search; an empty needle matches at once.
     */
    private static boolean contains(byte[] haystack, byte[] needle) {
        for (int start = 0; start <= haystack.length - needle.length; start++) {
            boolean found = true;
            for (int index = 0; index < needle.length; index++) {
                if (haystack[start + index] != needle[index]) {
                    found = false;
                    break;
                }
            }
            if (found) return true;
        }
        return false;
    }

    /**
     * arguments[0] is the source jar and arguments[1] the output directory, with each changed
     * entry written at its jar path. Classes that rewrite leaves unchanged are skipped and not
     * written.
     */
    public static void main(String[] arguments) throws Exception {
        int patchedClasses = 0;
        long welcomeReplacements = 0;
        try (var source = new ZipFile(arguments[0])) {
            Enumeration<? extends ZipEntry> entries = source.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                byte[] original;
                try (var stream = source.getInputStream(entry)) {
                    original = stream.readAllBytes();
                }
                byte[] rewritten = rewrite(original);
                if (rewritten == null) continue;
                // A class that contained ORIGINAL must lose it and gain REPLACEMENT; otherwise the
                // run aborts.
                if (contains(original, ORIGINAL.getBytes(StandardCharsets.UTF_8))) {
                    if (contains(rewritten, ORIGINAL.getBytes(StandardCharsets.UTF_8))
                            || !contains(rewritten, REPLACEMENT.getBytes(StandardCharsets.UTF_8))) {
                        throw new IllegalStateException("Welcome replacement failed");
                    }
                    welcomeReplacements++;
                }
                // Running the rewrite again on its own output must return null, so every pass must
                // leave nothing it would match again.
                if (rewrite(rewritten) != null) {
                    throw new IllegalStateException("Branding was not idempotent");
                }
                var output = Path.of(arguments[1], entry.getName());
                Files.createDirectories(output.getParent());
                Files.write(output, rewritten);
                patchedClasses++;
                System.out.println("Verified login branding in " + entry.getName());
            }
        }
        // Exactly one class must carry the welcome text, and at least two classes must have been
        // patched in total.
        if (welcomeReplacements != 1 || patchedClasses < 2) {
            throw new IllegalStateException("Missing welcome or login-colour patch");
        }
    }
}
