package kd.occ.ocdpm.formplugin.promtion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormRunner;

/**
 * Types commands into a new promotion policy, opened by the runner on the example data, and keeps what it printed.
 */
final class PolicyForm {

    /**
     * The id that the store gives the first bill saved: the one after the largest id of the preset and example data.
     */
    static final String FIRST_SAVED = "1124411771944453126";

    private final List<String> lines;

    private PolicyForm(List<String> lines) {
        this.lines = lines;
    }

    static PolicyForm run(String... commands) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, "UTF-8");
        FormRunner runner = FormRunner.start(out, "ocdpm_promotionpolicy", "example/data.json");
        for (String command : commands) {
            runner.run(command);
        }
        // Splitting on \R accepts any line break, and text() joins with "\n", so expected text
        // holds the same on every platform.
        return new PolicyForm(Arrays.asList(bytes.toString("UTF-8").split("\\R")));
    }

    /**
     * @return the last line printed that starts with the prefix, "" when there is none
     */
    String line(String prefix) {
        // Starts empty so a test can assert that nothing with the prefix was printed.
        String found = "";
        for (String line : lines) {
            // Later matches replace earlier ones, so after several "show" commands the last
            // printed state wins.
            if (line.startsWith(prefix)) {
                found = line;
            }
        }
        return found;
    }

    /**
     * @return all that was printed, a line each
     */
    String text() {
        return String.join("\n", lines);
    }
}
