/*
 * Rewrites the bytecode of specific client classes so that, at run time, calls pass through this
 * class's static hooks. Classes are picked by a SHA-256 of the whole class file or of four
 * methods. rewriteLogin routes a loaded string through capability, rewriteTags routes the string
 * returned by an(IB) through expandTag, and rewrite wraps returned kw[] arrays with extend. All
 * three hooks return their input unchanged unless ownedHome holds. extend appends objects built
 * from the rank catalogue in RANKS, reusing them across calls through EXTENSIONS, and every
 * rewrite throws IllegalStateException when the expected number of patch sites is not found.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

public final class CaligoChatRankIcons {
    /**
     * Type and frame are kept in 0..255 by load, and staff can be true only for the entry named
     * owner.
     */
    private record Rank(String name, int type, int frame, boolean staff) {}

    /**
     * The catalogue is read during class initialization, so a missing or invalid resource makes
     * any later use of the class fail.
     */
    private static final List<Rank> RANKS = load();
    /**
     * Holds one map per component class, from rank type to the object extend built for it. It is
     * only read and written inside the synchronized extend, so a plain HashMap is enough.
     */
    private static final ClassValue<Map<Integer, Object>> EXTENSIONS = new ClassValue<>() {
        @Override
        protected Map<Integer, Object> computeValue(Class<?> type) {
            return new HashMap<>();
        }
    };

    /**
     * For each name in the comma-separated ranks key, reads name.type, name.frame and name.flags.
     * A missing type or frame key makes Integer.parseInt throw NumberFormatException. An empty or
     * absent ranks key still yields one empty name, whose keys are missing, so it fails the same
     * way.
     */
    private static List<Rank> load() {
        var properties = new Properties();
        try (var input = CaligoChatRankIcons.class.getResourceAsStream("/caligo-chat-ranks.properties")) {
            if (input == null) throw new IllegalStateException("Caligo chat icon catalogue missing");
            properties.load(input);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        if (!"1".equals(properties.getProperty("schema"))) throw new IllegalStateException("Chat icon schema");

        var ranks = new ArrayList<Rank>();
        var types = new HashSet<Integer>();
        for (var name : properties.getProperty("ranks", "").split(",")) {
            int type = Integer.parseInt(properties.getProperty(name + ".type"));
            int frame = Integer.parseInt(properties.getProperty(name + ".frame"));
            String flags = properties.getProperty(name + ".flags");
            // A missing flags key gives null, which the immutable Set rejects with
            // NullPointerException instead of this exception. types.add returning false catches a
            // type number used twice.
            if (!Set.of("normal", "admin").contains(flags) || !types.add(type)
                    || frame < 0 || frame > 0xff || type < 0 || type > 0xff) {
                throw new IllegalStateException("Invalid cosmetic icon entry");
            }
            boolean staff = "admin".equals(flags);
            if (staff && !name.equals("owner")) {
                throw new IllegalStateException("Donor presentation cannot inherit staff flags");
            }
            ranks.add(new Rank(name, type, frame, staff));
        }
        // The catalogue must hold exactly 16 ranks, including an owner entry with type 18, frame
        // 56 and the admin flag.
        if (ranks.size() != 16 || ranks.stream().noneMatch(r -> r.name.equals("owner")
                && r.type == 18 && r.frame == 56 && r.staff)) {
            throw new IllegalStateException("Owner presentation contract changed");
        }
        return List.copyOf(ranks);
    }

    // Only active when the user home is <...>/Caligo/client or <...>/Caligo/s2..s16/client.
    private static boolean ownedHome() {
        // Resolves symlinks through toRealPath, and a home that does not exist returns false. For
        // example, /x/Caligo/s7/client passes, while /x/Caligo/s17/client fails because the
        // pattern only covers s2 to s16. The s prefix is compared case-sensitively. This runs on
        // every hook call.
        var home = Path.of(System.getProperty("user.home", "")).toAbsolutePath().normalize();
        try {
            home = home.toRealPath();
        } catch (IOException exception) {
            return false;
        }
        if (home.getFileName() == null || !home.getFileName().toString().equalsIgnoreCase("client")
                || home.getParent() == null) return false;
        var parent = home.getParent();
        boolean caligo = parent.getFileName().toString().equalsIgnoreCase("Caligo");
        boolean legacy = parent.getFileName().toString().matches("s(?:[2-9]|1[0-6])")
                && parent.getParent() != null
                && parent.getParent().getFileName().toString().equalsIgnoreCase("Caligo");
        return caligo || legacy;
    }

    /**
     * When ownedHome holds, each tag from <img=57> to <img=66> becomes two tags. For example,
     * <img=63> gives 41 + 6 % 5 = 42 and, since 63 is not below 62, <img=42><img=10>. Every other
     * tag is returned as given.
     */
    public static String expandTag(String tag) {
        if (!ownedHome()) return tag;
        for (int index = 57; index <= 66; index++) {
            if (tag.equals("<img=" + index + ">")) {
                return "<img=" + (41 + (index - 57) % 5) + ">"
                        + "<img=" + (index < 62 ? 2 : 10) + ">";
            }
        }
        return tag;
    }

    /**
     * Receives the string the patched login code loaded and replaces it with a fixed token after
     * two checks. The static aj on playerType must return an array of length 29. bi.an(57, 0) must
     * return the expansion expandTag produces for tag 57. Reflective failures are wrapped in
     * IllegalStateException, and a non-array result from aj makes Array.getLength throw
     * IllegalArgumentException.
     */
    public static String capability(String connectionHost, Class<?> playerType) {
        if (!ownedHome()) return connectionHost;
        try {
            var provider = playerType.getDeclaredMethod("aj");
            provider.setAccessible(true);
            if (Array.getLength(provider.invoke(null)) != 29) {
                throw new IllegalStateException("Required chat providers unavailable");
            }
            var formatter = Class.forName("bi", true, playerType.getClassLoader())
                    .getDeclaredMethod("an", int.class, byte.class);
            formatter.setAccessible(true);
            if (!"<img=41><img=2>".equals(formatter.invoke(null, 57, (byte) 0))) {
                throw new IllegalStateException("Ordered native formatter unavailable");
            }
            return "caligo-chat-v3";
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Client chat capability unavailable", exception);
        }
    }

    /**
     * Only GETSTATIC hp.gs String sites inside im, aei, aeo or aeq are patched, and exactly four
     * are required across those methods together.
     */
    private static byte[] rewriteLogin(byte[] original) {
        var node = new ClassNode();
        new ClassReader(original).accept(node, 0);
        int placed = 0;
        for (var method : node.methods) {
            if (!Set.of("im", "aei", "aeo", "aeq").contains(method.name)) continue;
            for (var instruction : method.instructions.toArray()) {
                if (instruction instanceof FieldInsnNode field
                        && field.getOpcode() == Opcodes.GETSTATIC
                        && field.owner.equals("hp")
                        && field.name.equals("gs")
                        && field.desc.equals("Ljava/lang/String;")) {
                    // Pass the loaded string through capability(value, kw.class).
                    var block = new InsnList();
                    // LDC of an object Type pushes the kw Class object, so the stack holds String
                    // then Class, matching capability's descriptor. The call then leaves a single
                    // String, as the original load did.
                    block.add(new LdcInsnNode(Type.getObjectType("kw")));
                    block.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "CaligoChatRankIcons", "capability",
                            "(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/String;", false));
                    // Inserting after the GETSTATIC places the hook between the load and whatever
                    // consumed the value.
                    method.instructions.insert(instruction, block);
                    placed++;
                }
            }
        }
        if (placed != 4) throw new IllegalStateException("Native login layout changed");
        // COMPUTE_MAXS recomputes the maximum stack depth, which the extra Class slot can raise.
        var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    // Accepts a client class whose four login methods each hash to a known value.
    private static boolean compatibleLogin(byte[] original) throws NoSuchAlgorithmException {
        var reader = new ClassReader(original);
        if (!reader.getClassName().equals("client")) return false;
        var node = new ClassNode();
        reader.accept(node, 0);
        var approved = Map.of(
                "im(B)V", "d0448a7f03d0cc04584aeac57f8f627cd538a000aae6596565b129ef835013c0",
                "aei()V", "5728a918d275919e3f8e5b539b6f5a12914383c790ca66435aa58c197d07a353",
                "aeo()V", "abe59072dfccb15e20c4325a26dc299322828d06d5b3b31aa93b3ccd0f715ca0",
                "aeq()V", "5c11e7ad713da4403385afe831dae050e4d7afcde14d1b0701e1f9b927a6c136");
        int matched = 0;
        for (var method : node.methods) {
            if (!approved.containsKey(method.name + method.desc)) continue;
            var single = new ClassNode();
            single.version = node.version;
            single.access = node.access;
            single.name = node.name;
            single.superName = node.superName;
            single.methods.add(method);
            // Hashing a one-method class built by a fresh ClassWriter keeps the hash independent
            // of the full class's other members and constant pool layout.
            var writer = new ClassWriter(0);
            single.accept(writer);
            String actual = HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256").digest(writer.toByteArray()));
            if (!actual.equals(approved.get(method.name + method.desc))) return false;
            matched++;
        }
        return matched == 4;
    }

    /**
     * Inserts an expandTag call before each ARETURN in an(IB)String, so whatever string was about
     * to be returned passes through expandTag. Exactly one such return is required.
     */
    private static byte[] rewriteTags(byte[] original) {
        var node = new ClassNode();
        new ClassReader(original).accept(node, 0);
        int placed = 0;
        for (var method : node.methods) {
            if (!method.name.equals("an") || !method.desc.equals("(IB)Ljava/lang/String;")) continue;
            for (var instruction : method.instructions.toArray()) {
                if (instruction.getOpcode() == Opcodes.ARETURN) {
                    method.instructions.insertBefore(instruction,
                            new MethodInsnNode(Opcodes.INVOKESTATIC, "CaligoChatRankIcons",
                                    "expandTag", "(Ljava/lang/String;)Ljava/lang/String;", false));
                    placed++;
                }
            }
        }
        if (placed != 1) throw new IllegalStateException("Native icon tag formatter changed");
        var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Checks candidates in a fixed order: the exact login digest, then the per-method login check,
     * then the tag formatter digest, then the nr and kw pins. Any other class returns null,
     * meaning unchanged. Every class not matching the first digest is parsed by compatibleLogin.
     */
    static byte[] rewrite(byte[] original) {
        try {
            String digest = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(original));
            if (digest.equals("0e9f0e1833af1f9c7bfe9be3d8a90e081fe2bb702086fd20a6dc61f37707bc5c")) {
                return rewriteLogin(original);
            }
            if (compatibleLogin(original)) return rewriteLogin(original);
            if (digest.equals("29a28045ca7d612bd85daa5bf86165d7236d47aae3bf0bf848399fd5a5562213")) {
                return rewriteTags(original);
            }
            boolean nrPin = digest.equals("9c4f8445191ff51a987627fcd909ca55dbd29626d083ce3f626f0d1680591ffc");
            boolean kwPin = digest.equals("0aa540f43d40bc30fd0263400db8c43164a968a343815ccfd5344c4829c8851b");
            if (!nrPin && !kwPin) return null;

            var node = new ClassNode();
            new ClassReader(original).accept(node, 0);
            // The class name must also match the pinned digest, otherwise the rewrite throws.
            if (!node.name.equals(nrPin ? "nr" : "kw")) {
                throw new IllegalStateException("Native player type pin mismatch");
            }
            int placed = 0;
            for (var method : node.methods) {
                // For the nr pin, exactly one static method returning kw[] from a byte is
                // required, and for the kw pin exactly two no-argument ones. placed counts
                // methods, so a method with several returns has each of them wrapped but still
                // counts once.
                boolean expected = nrPin ? method.desc.equals("(B)[Lkw;") : method.desc.equals("()[Lkw;");
                if ((method.access & Opcodes.ACC_STATIC) == 0 || !expected) continue;
                // Wrap every returned kw[] with extend(...) and cast it back.
                for (var instruction : method.instructions.toArray()) {
                    if (instruction.getOpcode() == Opcodes.ARETURN) {
                        var block = new InsnList();
                        block.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "CaligoChatRankIcons",
                                "extend", "(Ljava/lang/Object;)Ljava/lang/Object;", false));
                        // extend returns Object, so the CHECKCAST restores the kw[] type the
                        // method's descriptor and the verifier require.
                        block.add(new TypeInsnNode(Opcodes.CHECKCAST, "[Lkw;"));
                        method.instructions.insertBefore(instruction, block);
                    }
                }
                placed++;
            }
            if (placed != (nrPin ? 1 : 2)) throw new IllegalStateException("Native type provider shape changed");

            var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            return writer.toByteArray();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Synchronized, so the shared cache is filled by one call at a time. Existing elements are
     * indexed by decoded type. Types 0 and 2 serve as templates for normal and staff ranks. Each
     * rank already present must agree with its template, and missing ranks of type 18 or above are
     * appended in RANKS order after all original elements.
     */
    public static synchronized Object extend(Object original) {
        if (!ownedHome()) return original;
        try {
            var component = original.getClass().getComponentType();
            int oldLength = Array.getLength(original);
            var typeField = component.getDeclaredField("ai");
            var frameField = component.getDeclaredField("av");
            var adminField = component.getDeclaredField("ay");
            var ownerField = component.getDeclaredField("ar");
            for (var field : List.of(typeField, frameField, adminField, ownerField)) {
                field.setAccessible(true);
            }

            // Modular inverse of the multiplier the client uses to encode the frame field.
            int inverseFrame = BigInteger.valueOf(605220719L)
                    .modInverse(BigInteger.ONE.shiftLeft(32)).intValue();
            var ordinals = new HashMap<Integer, Object>();
            var result = new ArrayList<Object>();
            for (int index = 0; index < oldLength; index++) {
                var value = Array.get(original, index);
                // int multiplication wraps modulo 2^32. Decoding therefore multiplies by the
                // constant, and inverseFrame undoes the frame encoding the same way. A repeated
                // decoded type aborts the call.
                if (ordinals.put(typeField.getInt(value) * -1676703443, value) != null) {
                    throw new IllegalStateException("Duplicate native type");
                }
                result.add(value);
            }
            // Missing type 0 or 2 raises NullPointerException, which the
            // ReflectiveOperationException handler does not catch.
            var plainTemplate = Objects.requireNonNull(ordinals.get(0));
            var staffTemplate = Objects.requireNonNull(ordinals.get(2));
            // New objects receive the plain rank.type and rank.frame, false for the first flag,
            // and the admin and owner flags copied from the template.
            var constructor = component.getDeclaredConstructor(
                    int.class, int.class, boolean.class, boolean.class, boolean.class);
            constructor.setAccessible(true);
            var cache = EXTENSIONS.get(component);

            for (var rank : RANKS) {
                var template = rank.staff ? staffTemplate : plainTemplate;
                var existing = ordinals.get(rank.type);
                if (existing != null) {
                    if (frameField.getInt(existing) * inverseFrame != rank.frame
                            || adminField.getBoolean(existing) != adminField.getBoolean(template)
                            || ownerField.getBoolean(existing) != ownerField.getBoolean(template)) {
                        throw new IllegalStateException(
                                "Native cosmetic type contract changed: " + rank.name);
                    }
                    continue;
                }
                // Types below 18 must already exist in the returned array. Only higher types, such
                // as owner at 18, may be created.
                if (rank.type < 18) throw new IllegalStateException("Missing native cosmetic type");
                // Reusing cached objects keeps the same instance per type across repeated calls.
                var created = cache.get(rank.type);
                if (created == null) {
                    created = constructor.newInstance(rank.type, rank.frame, false,
                            adminField.getBoolean(template), ownerField.getBoolean(template));
                    cache.put(rank.type, created);
                }
                result.add(created);
            }
            // When every rank was already present, the original array itself is returned and no
            // new array is allocated.
            if (result.size() == oldLength) return original;

            var array = Array.newInstance(component, result.size());
            for (int index = 0; index < result.size(); index++) {
                Array.set(array, index, result.get(index));
            }
            return array;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Caligo chat presentation incompatible", exception);
        }
    }
}
