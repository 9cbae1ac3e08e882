/*
 * Holds app-wide string settings as public static fields. Each of the ten numbered strings is
 * computed once, when this class is first loaded, by passing a fixed string to
 * TanitimActivity.decrypt. The remaining fields are plain literals that point at the app's server.
 */
package zalrivel.benimhocam.utils;

import zalrivel.benimhocam.activity.TanitimActivity;

public final class StringConstants {

    /**
     * These calls run in the static initializer, so an exception thrown by decrypt would fail
     * class initialization and make every later use of StringConstants fail, including the plain
     * literal fields.
     */
    public static String stringOne = TanitimActivity.decrypt("cmhz1JVA3uaLBEQYJ5NhoLbiLTEme/794wkly5T+6TjymGgM8xG/ALj+Rng5idG/exXi5n03zeg=");
    public static String stringTwo = TanitimActivity.decrypt("cmhz1JVA3uaLBEQYJ5NhoLbiLTEme/79HU2x5dAW43cUV8+WrpAj7CeC9j7os08w");
    public static String stringThree = TanitimActivity.decrypt("cmhz1JVA3uaLBEQYJ5NhoKmyFqw3BFjWmbUS5LemAIgcPYihKY21d5eWjT2G0zoX");
    public static String stringFour = TanitimActivity.decrypt("cmhz1JVA3uaLBEQYJ5NhoKmyFqw3BFjWmbUS5LemAIju6/MHNxVEgpeWjT2G0zoX");
    public static String stringFive = TanitimActivity.decrypt("cmhz1JVA3uaLBEQYJ5NhoKmyFqw3BFjWmbUS5LemAIh5BFBxVUqrppeWjT2G0zoX");
    public static String stringSix = TanitimActivity.decrypt("cmhz1JVA3uaLBEQYJ5NhoLbiLTEme/79HU2x5dAW43cUV8+WrpAj7CeC9j7os08w");
    public static String stringSeven = TanitimActivity.decrypt("9VRPqmKqhZR+i5qoD5rEOK0AQR7hM7bp");
    public static String stringEight = TanitimActivity.decrypt("d7JjsD67YWqvexgLtKMUudrOcGDkDPODYVy1/qMAIrwfmxr0ZHMLrXuZCGOctIfCHOwwUVTJeCaz\nDTxc2wj1I9GFbI9LsYEKaSyWNY2+d6A=");
    public static String stringNine = TanitimActivity.decrypt("cmhz1JVA3uaLBEQYJ5NhoLbiLTEme/79niISy0130beqm2AkCJXkgyJcqsscYSTL");
    public static String stringTen = TanitimActivity.decrypt("cmhz1JVA3uaLBEQYJ5NhoLbiLTEme/79dU8D8etzptj286kgMq5V7HZkxIsj6c58");

    /** Settings of the app's own server: its API, banner, header image and pages. */
    public static String apiUrl = "http://apphost.example/BenimHocam/api.php";
    /**
     * None of these fields is final, so any class can reassign them at runtime and every later
     * reader sees the new value.
     */
    public static String gifUrl = "http://apphost.example/BenimHocam/banner.gif";
    public static String headerImage = "http://apphost.example/BenimHocam/header.png";
    public static String aboutPageUrl = "http://apphost.example/BenimHocam/hakkimizda.html";
    public static String privacyUrl = "http://apphost.example/BenimHocam/gizlilik.html";
    /** Name of the result array in the API's replies: {"success":1, "veriler":[...]}. */
    public static String resultArrayKey = "veriler";
}
