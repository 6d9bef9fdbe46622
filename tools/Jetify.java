/*
 * Build step: rewrites a support-library AAR onto androidx with Jetifier (what the Android Gradle
 * plugin does with android.enableJetifier). Run by android-res.sh as a single-file program:
 *   java -cp <jetifier-processor and its dependencies> tools/Jetify.java in.aar out.aar
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

public class Jetify {
    /**
     * Takes the input AAR, then the output path; with fewer arguments, reading args throws
     * ArrayIndexOutOfBoundsException before any file is touched.
     */
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        // A single mapping, so exactly one archive is rewritten per run.
        processor.transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
