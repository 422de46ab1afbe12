package com.garmedor.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.text.internal.TextDocFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads files and compares them through TextDocFactory and the delta model, as the compare editor
 * joins them.
 */
public class TextDeltaModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TextDeltaDoc deltaDoc;

    /** Opens the files in the order LEFT RIGHT, or LEFT ANCESTOR RIGHT, like the compare editor. */
    private TextDeltaDoc open(byte[]... contents) throws IOException {
        final Role[] roles = contents.length > 2 ? new Role[] { Role.ONE, Role.REF, Role.TWO }
            : new Role[] { Role.REF, Role.ONE };
        final Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
        for (int i = 0; i < contents.length; i++) {
            final Path file = tmp.newFile().toPath();
            Files.write(file, contents[i]);
            uriInfos.put(roles[i], new UriInfo(file.toString()));
        }
        final TextDocFactory factory = new TextDocFactory();
        deltaDoc = factory.createDiffDoc(new DeltaDoc.Builder().uriInfos(uriInfos).docFactory(factory));
        return deltaDoc;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Compares and describes each changed delta as "KIND REF-lines ONE-lines [TWO-lines]". */
    private List<String> compare() throws InterruptedException {
        final ITextDeltaModel model = (ITextDeltaModel) deltaDoc.diffModel(0);
        model.compare().join();
        return model.getDeltas().stream().filter(d -> !d.isSame()).map(this::describe)
            .collect(Collectors.toList());
    }

    private String describe(DiffRange delta) {
        final StringBuilder sb = new StringBuilder();
        for (Kind kind : Kind.values()) {
            if (delta.isOverallKind(kind)) {
                sb.append(kind);
            }
        }
        for (Role role : deltaDoc.isThreeWay() ? Role.values() : new Role[] { Role.REF, Role.ONE }) {
            final String text = deltaDoc.document(role).get().substring(delta.offset(role),
                delta.offset(role) + delta.length(role));
            sb.append(" [").append(text.replace("\n", "|")).append(']');
        }
        return sb.toString();
    }

    @Test
    public void decodesUtf8WithAndWithoutBomAndUtf16() throws Exception {
        final byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
        final byte[] withBom = new byte[bom.length + utf8("grüße\n").length];
        System.arraycopy(bom, 0, withBom, 0, bom.length);
        System.arraycopy(utf8("grüße\n"), 0, withBom, bom.length, withBom.length - bom.length);
        open(withBom, utf8("grüße\n"), "\uFEFFgrüße\n".getBytes(StandardCharsets.UTF_16BE));
        for (Role role : Role.values()) {
            assertEquals(role.name(), "grüße\n", deltaDoc.document(role).get());
        }
        assertEquals(List.of(), compare());
    }

    @Test
    public void decodesALegacyCharsetChosenInThePreferences() throws Exception {
        open("café\n".getBytes(StandardCharsets.ISO_8859_1), utf8("café\n"));
        deltaDoc.preferences().setValue(PrefKey.T_ENCODING_CHARSET.toString(), "ISO-8859-1");
        assertEquals("café\n", deltaDoc.document(Role.REF).get());
    }

    @Test
    public void keepsEachKindOfLineEnding() throws Exception {
        open(utf8("a\r\nb\r\n"), utf8("a\nb\n"), utf8("a\rb\r"));
        assertEquals("a\r\nb\r\n", deltaDoc.document(Role.ONE).get());
        assertEquals("a\nb\n", deltaDoc.document(Role.REF).get());
        assertEquals("a\rb\r", deltaDoc.document(Role.TWO).get());
        assertEquals(1, compare().size());
        deltaDoc.preferences().setValue(PrefKey.C_IGNORE_LINE_ENDINGS.toString(), true);
        assertEquals(List.of(), compare());
    }

    @Test
    public void twoWayComparisonFindsChangesAdditionsAndDeletions() throws Exception {
        open(utf8("one\ntwo\nthree\nfour\n"), utf8("one\nTWO\nthree\nfour\nfive\n"));
        assertEquals(List.of("CHANGE [two|] [TWO|]", "ADDITION [] [five|]"), compare());
    }

    @Test
    public void threeWayComparisonMarksBothSidesChangingTheSameLinesAsAConflict() throws Exception {
        open(utf8("a\nmine\nc\nd\n"), utf8("a\nb\nc\nd\n"), utf8("a\ntheirs\nc\nD\n"));
        assertEquals(List.of("CONFLICT [b|] [mine|] [theirs|]", "CHANGE [d|] [d|] [D|]"), compare());
    }

    @Test
    public void ignoreOptionsAndRegexFiltersRemoveDeltas() throws Exception {
        open(utf8("id 1\nsame\nName = x\n"), utf8("id 2\nsame\nname  =  x\n"));
        assertEquals(2, compare().size());
        deltaDoc.preferences().setValue(PrefKey.C_IGNORE_WHITESPACE.toString(), true);
        deltaDoc.preferences().setValue(PrefKey.C_IGNORE_CHAR_CASE.toString(), true);
        assertEquals(1, compare().size());
        deltaDoc.filters().add(new TextFilter("id \\d+", TextFilter.Target.CHARS, "ids"));
        assertEquals(List.of(), compare());
    }

    @Test
    public void aMissingFileIsReportedAsTheDocumentsError() throws Exception {
        open(utf8("a\n"), utf8("a\n"));
        final Path missing = tmp.getRoot().toPath().resolve("missing.txt");
        final TextDocFactory factory = new TextDocFactory();
        deltaDoc = factory.createDiffDoc(new DeltaDoc.Builder().docFactory(factory)
            .uriInfos(Map.of(Role.REF, new UriInfo(missing.toString()), Role.ONE, new UriInfo(missing.toString()))));
        deltaDoc.document(Role.REF);
        assertNotNull(deltaDoc.uriInfos().get(Role.REF).error());
        assertTrue(deltaDoc.document(Role.REF).get().isEmpty());
    }
}
