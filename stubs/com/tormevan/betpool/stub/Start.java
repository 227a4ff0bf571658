// The host's start for this project: readies the shipped start data (stubs/start-data.json) for the
// database and sign-in replacements and starts the cloud-functions replacement.
package com.tormevan.betpool.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Start {

    /**
     * Each "@H" value in the start data stands for now plus H hours (negative for the past). The
     * resolved file goes to target/, where the replacements read it through betpool.data.
     */
    public static void prepare(String source) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(source)), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        Matcher m = Pattern.compile("\"@(-?[0-9.]+)\"").matcher(json);
        StringBuffer out = new StringBuffer();
        while (m.find())
            m.appendReplacement(out, String.valueOf(now + (long) (Double.parseDouble(m.group(1)) * 3600000)));
        m.appendTail(out);
        Path file = Paths.get("target", Paths.get(source).getFileName().toString()).toAbsolutePath();
        Files.createDirectories(file.getParent());
        Files.write(file, out.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("betpool.data", file.toString());
        CloudFunctions.start();
    }
}
