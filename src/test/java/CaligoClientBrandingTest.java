/*
 * Tests CaligoClientBranding against class files read from the test classpath. main() patches a
 * jar built here into a folder, which a separate class loader then reads. premain() runs through a
 * proxy Instrumentation that captures the transformer it registers. rewrite() gets a hand-built
 * class whose constant pool holds every awkward entry kind before the welcome string.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

class CaligoClientBrandingTest {
    @TempDir Path folder;

    /**
     * These are default-package classes, so the resource path is a slash plus the plain class
     * name.
     */
    private static byte[] bytes(Class<?> type) throws IOException {
        try (var input = type.getResourceAsStream("/" + type.getName() + ".class")) {
            return input.readAllBytes();
        }
    }

    /**
     * Each call overwrites the same client.jar in the temporary folder.
     */
    private String jar(Class<?>... classes) throws IOException {
        var jar = folder.resolve("client.jar");
        try (var output = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (var type : classes) {
                output.putNextEntry(new ZipEntry(type.getName() + ".class"));
                output.write(bytes(type));
            }
        }
        return jar.toString();
    }

    @Test
    void mainWritesPatchedWelcomeAndLoginColour() throws Exception {
        var patched = folder.resolve("patched");
        CaligoClientBranding.main(new String[] {jar(client.class, LoginScreen.class), patched.toString()});
        // The platform loader as parent hides the test classpath, so both classes resolve to the
        // patched copies.
        try (var loader = new URLClassLoader(new URL[] {patched.toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            var welcome = loader.loadClass("client").getDeclaredField("WELCOME");
            var colour = loader.loadClass("LoginScreen").getDeclaredMethod("colour", String.class);
            // The copies sit in another loader's runtime package, so package-private access must
            // be forced.
            welcome.setAccessible(true);
            colour.setAccessible(true);
            assertEquals("Welcome to Caligo", welcome.get(null));
            // Unpatched, colour() gives 0x00ffff00 for this sprite.
            assertEquals(0x00ffffff, colour.invoke(null, "sl_button"));
        }
    }

    @Test
    void mainRefusesJarWithoutWelcomeText() {
        var error = assertThrows(IllegalStateException.class, () -> CaligoClientBranding.main(
                new String[] {jar(LoginScreen.class), folder.resolve("patched").toString()}));
        assertEquals("Missing welcome or login-colour patch", error.getMessage());
    }

    @Test
    void premainTransformerPatchesClientAndPassesOthers() throws Exception {
        var transformers = new ArrayList<ClassFileTransformer>();
        // Every call's first argument is taken as a transformer, so this relies on premain() doing
        // nothing with the Instrumentation but registering transformers.
        var instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Instrumentation.class},
                (proxy, method, arguments) -> transformers.add((ClassFileTransformer) arguments[0]));
        CaligoClientBranding.premain(null, instrumentation);
        var transformer = transformers.get(0);
        // ISO-8859-1 maps each byte to one char, so UTF-8 constants in the raw class bytes can be
        // searched as text.
        var text = new String(transformer.transform(null, "client", null, null, bytes(client.class)),
                StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("Welcome to Caligo"));
        assertFalse(text.contains(client.WELCOME));
        // Null tells the instrumentation API that the class is left as it was.
        assertNull(transformer.transform(null, "kw", null, null, bytes(kw.class)));
    }

    @Test
    void rewriteKeepsEveryConstantPoolEntryBeforeTheWelcomeText() throws IOException {
        var writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "pool", null, "java/lang/Object", null);
        var bootstrap = new Handle(Opcodes.H_INVOKESTATIC, "pool", "make",
                "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/Class;)J", false);
        // Two-slot longs and doubles, handles, method types, dynamic constants and the
        // invokedynamic entry all come before the welcome string, so rewrite() must step over each
        // kind correctly.
        for (var constant : new Object[] {1L, 2.5d, 3f, 4, bootstrap,
                Type.getMethodType("()V"),
                new ConstantDynamic("seed", "J", bootstrap)}) {
            writer.newConst(constant);
        }
        writer.newInvokeDynamic("run", "()V", bootstrap);
        writer.visitField(Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "WELCOME", "Ljava/lang/String;",
                null, client.WELCOME).visitEnd();
        writer.visitEnd();
        var node = new ClassNode();
        // Reparsing with ASM checks that the pool still reads and that the field's constant now
        // holds the new text.
        new ClassReader(CaligoClientBranding.rewrite(writer.toByteArray())).accept(node, 0);
        assertEquals("Welcome to Caligo", node.fields.get(0).value);
    }
}
