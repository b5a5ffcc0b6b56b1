/*
 * Checks the launcher's style-sheet printout. With no profile zips it prints one default sheet
 * using Arial. With one profile whose theme font is changed to Georgia, it prints that profile's
 * sheet with the same body but the new font.
 */
package se.pelrabex.pages.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.pages.publish.TestProfiles;
import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

class StyleSheetsTest {

    @TempDir
    Path dir;

    interface Command {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a UTF-8 stream into a byte buffer, runs the command and returns
     * everything it printed. The previous stream is restored in finally, so a command that throws
     * does not leave later output redirected.
     */
    static String printed(Command command) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            command.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void eachPagesProfileGivesItsStyleSheetAndNoneGivesTheDefault() throws Exception {
        Launcher launcher = new Launcher(Repository.loadSample());
        // A shared body with one %s slot for the font, so both expectations differ only in the
        // font family and the header line.
        String css = ".user-content {\n    font-family: %s;\n    font-size: 14px;\n}\n";
        assertEquals("/* Default website style (-3) */\n" + css.formatted("Arial"), printed(() -> launcher.printStyleSheets(List.of())));

        Path zip = TestProfiles.profile(dir, "serif", layout -> ((ObjectNode) layout.get("theme")).put("fontFamily", "Georgia"));
        String serif = printed(() -> launcher.printStyleSheets(List.of(zip)));
        // The profile's number in the header is matched by \d+ rather than a fixed value, and the
        // body is quoted so its braces, dots and colons match literally.
        assertTrue(serif.matches("/\\* serif \\(\\d+\\) \\*/\n" + Pattern.quote(css.formatted("Georgia"))), serif);
    }
}
