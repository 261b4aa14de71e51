/*
 * Stand-in for the bundled reference colour data (src/main/assets/colorbooks/*.csv: Haocai
 * standard, RAL K7, Pantone Solid Coated / Uncoated and the six reference books), which can't be
 * had. This generator writes PLACEHOLDER values in its place: the columns, exact row counts,
 * dataset ids / slugs / collection names and code rules that BundledColorBooks,
 * BundledColorBookParser, ExpandedColorBooks and ExpandedColorBookParser check, with made-up codes
 * and Lab values spread over the sRGB gamut by a low-discrepancy sequence (hex computed from that
 * Lab with ColorMath.labToHex's maths). RAL rows take their codes, English names and colours from
 * the app's own in-code palette in RalK7Colors.kt (read as text); they are not RAL reference
 * measurements either. Nothing here is real reference data, and nothing generated is committed.
 *
 * Run by the build before aapt packages the assets:
 *   java stubs/colorbooks/GenerateColorBooks.java <srcRoot> <outDir>
 * srcRoot is src/main/java/com/obnevik/colormatch; the files go to <outDir>/colorbooks/.
 * The output is deterministic.
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenerateColorBooks {
    static final int HAOCAI_STANDARD_COUNT = 5294;
    static final int RAL_K7_COUNT = 216;
    static final int PANTONE_COUNT = 2369;

    /** Dataset id, slug, collection, row count and placeholder code prefix, as ExpandedColorBookParser / ExpandedColorBooks expect. */
    static final Object[][] SIX_REFERENCE = {
        {"67", "ncs", "瑞士NCS色卡", 1947, "NCS"},
        {"66", "dulux-cp4", "多乐士CP4调色系统", 2002, "CP4"},
        {"65", "nippon-1988", "立邦1988色卡", 1975, "NP"},
        {"53", "cbcc", "CBCC", 1020, "CBCC"},
        {"40", "red-lion", "红狮色卡", 104, "RL"},
        {"23", "qise-gsb05-1426-2001", "祁色 GSB05-1426-2001", 82, "GSB"},
    };

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java GenerateColorBooks.java <srcRoot> <outDir>");
            System.exit(2);
        }
        Path srcRoot = Path.of(args[0]);
        Path dir = Path.of(args[1]).resolve("colorbooks");
        Files.createDirectories(dir);

        LabSequence haocaiLab = new LabSequence(1);
        StringBuilder haocai = new StringBuilder("sourceid,code,l,a,b,hex\n");
        for (int i = 1; i <= HAOCAI_STANDARD_COUNT; i++) {
            double[] lab = haocaiLab.next();
            haocai.append(i).append(',').append(String.format(Locale.ROOT, "HC-%04d", i)).append(',')
                .append(labColumns(lab)).append('\n');
        }
        write(dir.resolve("haocai-standard-lab.csv"), haocai);

        String ralSource = Files.readString(srcRoot.resolve("RalK7Colors.kt"), StandardCharsets.UTF_8);
        Matcher ral = Pattern.compile("ral\\(\\s*\"(\\d{4})\",\\s*\"([^\"]*)\",\\s*\"([^\"]*)\",\\s*\"(#[0-9A-Fa-f]{6})\"\\s*\\)").matcher(ralSource);
        StringBuilder ralCsv = new StringBuilder("code,englishname,germanname,l,a,b,hex\n");
        int ralRows = 0;
        while (ral.find()) {
            double[] lab = hexToLab(ral.group(4));
            ralCsv.append("RAL ").append(ral.group(1)).append(',').append(csv(ral.group(3))).append(",,")
                .append(String.format(Locale.ROOT, "%.1f,%.1f,%.1f,", lab[0], lab[1], lab[2]))
                .append(ral.group(4).toUpperCase(Locale.ROOT)).append('\n');
            ralRows++;
        }
        if (ralRows != RAL_K7_COUNT) {
            throw new IllegalStateException("RalK7Colors.kt lists " + ralRows + " RAL codes, expected " + RAL_K7_COUNT);
        }
        write(dir.resolve("ral-k7-classic-lab-216.csv"), ralCsv);

        writePantone(dir.resolve("pantone-solid-coated-lab-2369.csv"), "C", new LabSequence(20_001));
        writePantone(dir.resolve("pantone-solid-uncoated-lab-2369.csv"), "U", new LabSequence(40_001));

        LabSequence sixLab = new LabSequence(60_001);
        StringBuilder six = new StringBuilder("datasetid,datasetslug,collection,sourcerecordid,code,name,l,a,b,hex\n");
        for (Object[] dataset : SIX_REFERENCE) {
            int count = (Integer) dataset[3];
            for (int i = 1; i <= count; i++) {
                String code = String.format(Locale.ROOT, "%s-%04d", dataset[4], i);
                six.append(dataset[0]).append(',').append(dataset[1]).append(',').append(dataset[2]).append(',')
                    .append(i).append(',').append(code).append(",Placeholder ").append(code).append(',')
                    .append(labColumns(sixLab.next())).append('\n');
            }
        }
        write(dir.resolve("six-reference-colorbooks-lab-7130.csv"), six);
    }

    static void writePantone(Path file, String suffix, LabSequence labs) throws IOException {
        StringBuilder out = new StringBuilder("code,name,englishname,measurementcondition,note,l,a,b,hex\n");
        for (int i = 1; i <= PANTONE_COUNT; i++) {
            String code = String.format(Locale.ROOT, "P%04d %s", i, suffix);
            out.append(code).append(",Placeholder ").append(code).append(",Placeholder,placeholder,")
                .append("placeholder value; not Pantone reference data,").append(labColumns(labs.next())).append('\n');
        }
        write(file, out);
    }

    static void write(Path file, CharSequence text) throws IOException {
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    static String labColumns(double[] lab) {
        return String.format(Locale.ROOT, "%.2f,%.2f,%.2f,", lab[0], lab[1], lab[2]) + labToHex(lab);
    }

    static String csv(String value) {
        return value.contains(",") || value.contains("\"") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /**
     * R3 low-discrepancy sequence over L 5..95, a/b -80..80, keeping only points inside the sRGB
     * gamut, so the hex shows the Lab. Values are rounded to two decimals before the gamut test.
     */
    static final class LabSequence {
        static final double G = 1.2207440846057596; // root of x^4 = x + 1
        static final double A1 = 1 / G, A2 = 1 / (G * G), A3 = 1 / (G * G * G);
        long n;

        LabSequence(long start) {
            n = start;
        }

        double[] next() {
            while (true) {
                double u = frac(0.5 + A1 * n), v = frac(0.5 + A2 * n), w = frac(0.5 + A3 * n);
                n++;
                double[] lab = {round2(5 + 90 * u), round2(-80 + 160 * v), round2(-80 + 160 * w)};
                double[] rgb = labToRgb(lab);
                if (rgb[0] >= 0 && rgb[0] <= 1 && rgb[1] >= 0 && rgb[1] <= 1 && rgb[2] >= 0 && rgb[2] <= 1) {
                    return lab;
                }
            }
        }

        static double frac(double x) {
            return x - Math.floor(x);
        }

        static double round2(double x) {
            return Math.round(x * 100.0) / 100.0;
        }
    }

    /** ColorMath.labToHex before clamping: gamma-encoded sRGB channels. */
    static double[] labToRgb(double[] lab) {
        double fy = (lab[0] + 16.0) / 116.0;
        double fx = fy + lab[1] / 500.0;
        double fz = fy - lab[2] / 200.0;
        double x = inversePivotXyz(fx) * 0.95047;
        double y = inversePivotXyz(fy) * 1.0;
        double z = inversePivotXyz(fz) * 1.08883;
        double r = 3.2406 * x - 1.5372 * y - 0.4986 * z;
        double g = -0.9689 * x + 1.8758 * y + 0.0415 * z;
        double b = 0.0557 * x - 0.204 * y + 1.057 * z;
        return new double[] {pivotLinearRgb(r), pivotLinearRgb(g), pivotLinearRgb(b)};
    }

    /** Same maths as ColorMath.labToHex. */
    static String labToHex(double[] lab) {
        double[] rgb = labToRgb(lab);
        return String.format(Locale.ROOT, "#%02X%02X%02X", channel(rgb[0]), channel(rgb[1]), channel(rgb[2]));
    }

    static int channel(double value) {
        return (int) Math.round(Math.min(1.0, Math.max(0.0, value)) * 255.0);
    }

    /** Same maths as ColorMath.hexToLab (one decimal). */
    static double[] hexToLab(String hex) {
        int value = Integer.parseInt(hex.substring(1), 16);
        double r = pivotRgb(((value >> 16) & 0xFF) / 255.0);
        double g = pivotRgb(((value >> 8) & 0xFF) / 255.0);
        double b = pivotRgb((value & 0xFF) / 255.0);
        double x = (r * 0.4124 + g * 0.3576 + b * 0.1805) / 0.95047;
        double y = (r * 0.2126 + g * 0.7152 + b * 0.0722) / 1.0;
        double z = (r * 0.0193 + g * 0.1192 + b * 0.9505) / 1.08883;
        double fx = pivotXyz(x), fy = pivotXyz(y), fz = pivotXyz(z);
        return new double[] {round1(116.0 * fy - 16.0), round1(500.0 * (fx - fy)), round1(200.0 * (fy - fz))};
    }

    static double pivotRgb(double value) {
        return value > 0.04045 ? Math.pow((value + 0.055) / 1.055, 2.4) : value / 12.92;
    }

    static double pivotXyz(double value) {
        return value > 0.008856 ? Math.cbrt(value) : 7.787 * value + 16.0 / 116.0;
    }

    static double inversePivotXyz(double value) {
        double cube = Math.pow(value, 3.0);
        return cube > 0.008856 ? cube : (value - 16.0 / 116.0) / 7.787;
    }

    static double pivotLinearRgb(double value) {
        return value > 0.0031308 ? 1.055 * Math.pow(value, 1.0 / 2.4) - 0.055 : 12.92 * value;
    }

    static double round1(double value) {
        return Math.round(value * 10.0) / 10.0;
    }
}
