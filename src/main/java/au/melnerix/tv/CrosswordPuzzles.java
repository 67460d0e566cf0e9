/*
 * Builds, once when the class is initialised, the fixed pack of crossword puzzles that other code
 * reads through ALL. Each puzzle pairs a square grid of equal-length strings with a map from
 * answer word to clue, then wraps them in a CrosswordPuzzle with a lowercase key and a display
 * title. In every grid the rows read across give some answers and the columns read downward give
 * the rest. Each clue map holds exactly those words: across answers first, then down answers from
 * the left column to the right. Nothing here checks that the grid and its map agree, so they must
 * be edited together.
 */
package au.melnerix.tv;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

// The selectable crossword pack. Each puzzle is a list of grid rows ('#' marks a black square)
// plus its clues, keyed by answer word.
public final class CrosswordPuzzles {

    /**
     * Assigned only by the static block below; the order of its entries is the order of the final
     * listOf call, from Ball Gown to Pea Pod.
     */
    public static final List<CrosswordPuzzle> ALL;

    static {
        // ── BALL GOWN ─────────────────────────────────────────────────────────────
        final List<String> ballgownRows = CollectionsKt.listOf(
                "#GOWN",
                "FLARE",
                "EASES",
                "EDICT",
                "DESK#"
        );
        // Ten clues for a 5×5 grid, one across answer per row and one down answer per column. The
        // first column reads F, E, E, D below its black square, giving FEED, and the last reads N,
        // E, S, T above its black square, giving NEST. Every letter cell lies in exactly one
        // across and one down answer.
        final Map<String, String> ballgownClues = MapsKt.mapOf(
                TuplesKt.to("GOWN", "Long dress for a ball"),
                TuplesKt.to("FLARE", "Bright signal sent up from a boat in trouble"),
                TuplesKt.to("EASES", "Makes less painful"),
                TuplesKt.to("EDICT", "Official order from a ruler"),
                TuplesKt.to("DESK", "Piece of furniture for doing homework"),
                TuplesKt.to("FEED", "Give the cat its dinner"),
                TuplesKt.to("GLADE", "Sunny clearing in a wood"),
                TuplesKt.to("OASIS", "Watering hole in the desert"),
                TuplesKt.to("WRECK", "Old ship lying on the seabed"),
                TuplesKt.to("NEST", "Where a robin lays its eggs")
        );
        // The same argument order is used for every puzzle: lowercase key, spaced title, rows,
        // then clues.
        final CrosswordPuzzle ballgownPuzzle =
                new CrosswordPuzzle("ballgown", "Ball Gown", ballgownRows, ballgownClues);

        // ── SALT AND PEPPER ───────────────────────────────────────────────────────
        final List<String> saltpepperRows = CollectionsKt.listOf(
                "#MERE",
                "SOLID",
                "ALONG",
                "LAPSE",
                "TREE#"
        );
        // Same 5×5 shape as Ball Gown. The first column reads S, A, L, T under its black square,
        // giving SALT, and the second reads M, O, L, A, R, giving MOLAR.
        final Map<String, String> saltpepperClues = MapsKt.mapOf(
                TuplesKt.to("MERE", "Nothing more than: a ___ five minutes"),
                TuplesKt.to("SOLID", "Not a liquid or a gas"),
                TuplesKt.to("ALONG", "Come ___ for the ride"),
                TuplesKt.to("LAPSE", "Brief slip of the memory"),
                TuplesKt.to("TREE", "Oak, ash or willow"),
                TuplesKt.to("SALT", "Pepper's partner on the table"),
                TuplesKt.to("MOLAR", "Back tooth for chewing"),
                TuplesKt.to("ELOPE", "Run away to get married in secret"),
                TuplesKt.to("RINSE", "Wash with clean water"),
                TuplesKt.to("EDGE", "Rim of a cliff")
        );
        // Changing a letter in a row also changes the down answer through that cell, and the map
        // key must then be renamed to match, because the map is keyed by the exact answer word.
        final CrosswordPuzzle saltpepperPuzzle =
                new CrosswordPuzzle("saltpepper", "Salt and Pepper", saltpepperRows, saltpepperClues);

        // ── KITCHEN TABLE ─────────────────────────────────────────────────────────
        final List<String> kitchenRows = CollectionsKt.listOf(
                "###TIP",
                "##MENU",
                "#REACT",
                "POACH#",
                "OATH##",
                "TRY###"
        );
        // A 6×6 grid whose black squares form a staircase, so answers run 3, 4, 5, 5, 4, 3 letters
        // both ways. The first column holds P, O, T under three black squares, giving POT, and the
        // fourth reads T, E, A, C, H, giving TEACH.
        final Map<String, String> kitchenClues = MapsKt.mapOf(
                TuplesKt.to("TIP", "Pointy end of a pencil"),
                TuplesKt.to("MENU", "List of dishes in a cafe"),
                TuplesKt.to("REACT", "Respond to something"),
                TuplesKt.to("POACH", "Cook an egg in simmering water"),
                TuplesKt.to("OATH", "Solemn promise"),
                TuplesKt.to("TRY", "Have a go"),
                TuplesKt.to("POT", "Something to grow a plant in"),
                TuplesKt.to("ROAR", "Sound a lion makes"),
                TuplesKt.to("MEATY", "Full of good things, like a hearty stew"),
                TuplesKt.to("TEACH", "Show someone how it's done"),
                TuplesKt.to("INCH", "Small measure, about two and a half centimetres"),
                TuplesKt.to("PUT", "Set down")
        );
        // MENU across and MEATY down share the M in the second row's third column.
        final CrosswordPuzzle kitchenPuzzle =
                new CrosswordPuzzle("kitchen", "Kitchen Table", kitchenRows, kitchenClues);

        // ── LOG CABIN ─────────────────────────────────────────────────────────────
        final List<String> logcabinRows = CollectionsKt.listOf(
                "###CAB",
                "##RACE",
                "#DEBIT",
                "RABID#",
                "OMEN##",
                "EEL###"
        );
        // Same staircase as Kitchen Table. The first column gives ROE, and the fourth reads C, A,
        // B, I, N, which is CABIN, starting at the C of CAB in the top row.
        final Map<String, String> logcabinClues = MapsKt.mapOf(
                TuplesKt.to("CAB", "Taxi"),
                TuplesKt.to("RACE", "Contest of speed"),
                TuplesKt.to("DEBIT", "___ card, to pay at the shops"),
                TuplesKt.to("RABID", "Wildly keen, like a superfan"),
                TuplesKt.to("OMEN", "Sign of things to come"),
                TuplesKt.to("EEL", "Long, slippery fish"),
                TuplesKt.to("ROE", "Fish eggs"),
                TuplesKt.to("DAME", "Pantomime lady played by a man in a frilly dress"),
                TuplesKt.to("REBEL", "Someone who won't follow the rules"),
                TuplesKt.to("CABIN", "Little wooden house in the woods"),
                TuplesKt.to("ACID", "Sharp, sour substance in lemon juice"),
                TuplesKt.to("BET", "Wager")
        );
        // EEL, ROE, BET and CAB recur in other puzzles here, sometimes with different clues; each
        // puzzle has its own map, so the entries never collide.
        final CrosswordPuzzle logcabinPuzzle =
                new CrosswordPuzzle("logcabin", "Log Cabin", logcabinRows, logcabinClues);

        // ── PANDA DANCE ───────────────────────────────────────────────────────────
        final List<String> pandaRows = CollectionsKt.listOf(
                "##DEAR",
                "#PANDA",
                "CENTER",
                "RECIPE",
                "OVERT#",
                "WERE##"
        );
        // A 6×6 grid with black squares only in the top-left and bottom-right corners. The third
        // column reads D, A, N, C, E, R, giving DANCER, and the last reads R, A, R, E before its
        // black squares, giving RARE.
        final Map<String, String> pandaClues = MapsKt.mapOf(
                TuplesKt.to("DEAR", "Start of a letter: ___ Grandma"),
                TuplesKt.to("PANDA", "Black-and-white bear that loves bamboo"),
                TuplesKt.to("CENTER", "Middle point (American spelling)"),
                TuplesKt.to("RECIPE", "Instructions for baking a cake"),
                TuplesKt.to("OVERT", "Done openly, not hidden"),
                TuplesKt.to("WERE", "We ___ nearly late for the bus"),
                TuplesKt.to("CROW", "Big black bird"),
                TuplesKt.to("PEEVE", "Pet ___ (a small annoyance)"),
                TuplesKt.to("DANCER", "Ballerina, for one"),
                TuplesKt.to("ENTIRE", "Whole"),
                TuplesKt.to("ADEPT", "Very skilful"),
                TuplesKt.to("RARE", "Hard to find - or lightly cooked")
        );
        // Respelling CENTER as CENTRE would break the fourth and fifth columns, whose down answers
        // ENTIRE and ADEPT take its T and E.
        final CrosswordPuzzle pandaPuzzle =
                new CrosswordPuzzle("panda", "Panda Dance", pandaRows, pandaClues);

        // ── COUNTRY COTTAGE ───────────────────────────────────────────────────────
        final List<String> cottageRows = CollectionsKt.listOf(
                "CAB#CAP",
                "OIL#ODE",
                "TRACTOR",
                "##NOT##",
                "AWKWARD",
                "ROE#GOO",
                "MET#EWE"
        );
        // A 7×7 grid: the middle column is black in its top and bottom pairs, and the middle row
        // is black at both ends. The first column splits at the fourth row into COT and ARM, while
        // the third and fifth columns run unbroken as BLANKET and COTTAGE. That gives twenty-two
        // clues, eleven each way.
        final Map<String, String> cottageClues = MapsKt.mapOf(
                TuplesKt.to("CAB", "Black London taxi"),
                TuplesKt.to("CAP", "Hat with a peak"),
                TuplesKt.to("OIL", "Olive ___, for cooking"),
                TuplesKt.to("ODE", "Poem written in praise of something"),
                TuplesKt.to("TRACTOR", "Farm vehicle that pulls a plough"),
                TuplesKt.to("NOT", "\"Ready or ___, here I come!\""),
                TuplesKt.to("AWKWARD", "Clumsy, or a little embarrassing"),
                TuplesKt.to("ROE", "Small deer of European woods"),
                TuplesKt.to("GOO", "Sticky mess"),
                TuplesKt.to("MET", "Was introduced to"),
                TuplesKt.to("EWE", "Female sheep"),
                TuplesKt.to("COT", "Baby's bed"),
                TuplesKt.to("ARM", "Limb with an elbow"),
                TuplesKt.to("AIR", "What we breathe"),
                TuplesKt.to("WOE", "Great sorrow"),
                TuplesKt.to("BLANKET", "Cosy cover for a bed"),
                TuplesKt.to("COW", "Farm animal that moos"),
                TuplesKt.to("COTTAGE", "Little house in the country"),
                TuplesKt.to("ADO", "Much ___ About Nothing"),
                TuplesKt.to("ROW", "Line of seats in a cinema"),
                TuplesKt.to("PER", "Miles ___ hour"),
                TuplesKt.to("DOE", "Female deer")
        );
        // The middle column holds only COW, from the third to the fifth row.
        final CrosswordPuzzle cottagePuzzle =
                new CrosswordPuzzle("cottage", "Country Cottage", cottageRows, cottageClues);

        // ── WEEKEND AWAY ──────────────────────────────────────────────────────────
        final List<String> weekendRows = CollectionsKt.listOf(
                "NAP#SPA",
                "OWL#HEN",
                "WEEKEND",
                "##AIR##",
                "LASTING",
                "ORE#FIN",
                "WED#FLU"
        );
        // Same 7×7 layout. The first column splits into NOW and LOW. The fifth column reads S, H,
        // E, R, I, F, F, giving SHERIFF, which crosses WEEKEND at its E and LASTING at its I.
        final Map<String, String> weekendClues = MapsKt.mapOf(
                TuplesKt.to("NAP", "Short sleep after lunch"),
                TuplesKt.to("SPA", "Place to relax in a warm pool"),
                TuplesKt.to("OWL", "Night bird that hoots"),
                TuplesKt.to("HEN", "She lays eggs on the farm"),
                TuplesKt.to("WEEKEND", "Saturday and Sunday"),
                TuplesKt.to("AIR", "A tune, or a light breeze"),
                TuplesKt.to("LASTING", "Going on for a long time"),
                TuplesKt.to("ORE", "Rock that's mined for its metal"),
                TuplesKt.to("FIN", "Part of a fish that helps it steer"),
                TuplesKt.to("WED", "Got married"),
                TuplesKt.to("FLU", "Winter bug that brings a fever and sniffles"),
                TuplesKt.to("NOW", "At this very moment"),
                TuplesKt.to("LOW", "Not high"),
                TuplesKt.to("AWE", "Wonder mixed with respect"),
                TuplesKt.to("ARE", "You ___ here (on a map)"),
                TuplesKt.to("PLEASED", "Happy and satisfied"),
                TuplesKt.to("KIT", "Set of tools, or a football team's strip"),
                TuplesKt.to("SHERIFF", "Lawman with a star-shaped badge"),
                TuplesKt.to("PEN", "Something to write with"),
                TuplesKt.to("NIL", "Zero, in a football score"),
                TuplesKt.to("AND", "Fish ___ chips"),
                TuplesKt.to("GNU", "African antelope, also called a wildebeest")
        );
        final CrosswordPuzzle weekendPuzzle =
                new CrosswordPuzzle("weekend", "Weekend Away", weekendRows, weekendClues);

        // ── HOLIDAY ───────────────────────────────────────────────────────────────
        final List<String> holidayRows = CollectionsKt.listOf(
                "OWN#EBB",
                "FOE#DUE",
                "TOURIST",
                "##TOT##",
                "FOREIGN",
                "ERA#ONE",
                "EEL#NUT"
        );
        // Same 7×7 layout. The third column gives NEUTRAL and the fifth gives EDITION. The middle
        // column holds only ROE, crossing TOURIST, TOT and FOREIGN.
        final Map<String, String> holidayClues = MapsKt.mapOf(
                TuplesKt.to("OWN", "Belonging to you: your very ___"),
                TuplesKt.to("EBB", "The tide going out"),
                TuplesKt.to("FOE", "Enemy"),
                TuplesKt.to("DUE", "Expected: the library book is ___ back"),
                TuplesKt.to("TOURIST", "Holidaymaker snapping photos of the sights"),
                TuplesKt.to("TOT", "Toddler"),
                TuplesKt.to("FOREIGN", "From another country"),
                TuplesKt.to("ERA", "Long period of history"),
                TuplesKt.to("ONE", "Single"),
                TuplesKt.to("EEL", "Fish that wriggles like a snake"),
                TuplesKt.to("NUT", "An acorn, for one"),
                TuplesKt.to("OFT", "Many a time, in old poems"),
                TuplesKt.to("FEE", "Price paid for a service"),
                TuplesKt.to("WOO", "Try to win the heart of"),
                TuplesKt.to("ORE", "Metal-bearing rock"),
                TuplesKt.to("NEUTRAL", "Not taking either side"),
                TuplesKt.to("ROE", "Fish eggs"),
                TuplesKt.to("EDITION", "One printing of a book or newspaper"),
                TuplesKt.to("BUS", "Double-decker, maybe"),
                TuplesKt.to("GNU", "Wildebeest"),
                TuplesKt.to("BET", "Wager"),
                TuplesKt.to("NET", "The goalkeeper guards it")
        );
        // Editing a clue here leaves the same word's clue in other puzzles unchanged.
        final CrosswordPuzzle holidayPuzzle =
                new CrosswordPuzzle("holiday", "Holiday", holidayRows, holidayClues);

        // ── SKI SLOPE ─────────────────────────────────────────────────────────────
        final List<String> skislopeRows = CollectionsKt.listOf(
                "ARC##",
                "REACT",
                "MANOR",
                "SLOPE",
                "##EYE"
        );
        // A 5×5 staircase the other way round, black at the top-right and bottom-left. The first
        // column reads A, R, M, S, giving ARMS, and the last holds T, R, E, E under its black
        // squares, giving TREE.
        final Map<String, String> skislopeClues = MapsKt.mapOf(
                TuplesKt.to("ARC", "Curved shape, like a rainbow"),
                TuplesKt.to("REACT", "Do something in response"),
                TuplesKt.to("MANOR", "Grand old house with land around it"),
                TuplesKt.to("SLOPE", "Hillside you might ski down"),
                TuplesKt.to("EYE", "You see with it"),
                TuplesKt.to("ARMS", "Hands are on the ends of them"),
                TuplesKt.to("REAL", "Not pretend"),
                TuplesKt.to("CANOE", "Boat you paddle"),
                TuplesKt.to("COPY", "Make a duplicate"),
                TuplesKt.to("TREE", "It has a trunk but never goes on holiday")
        );
        // REACT also appears in Kitchen Table's grid, with its own clue text there.
        final CrosswordPuzzle skislopePuzzle =
                new CrosswordPuzzle("skislope", "Ski Slope", skislopeRows, skislopeClues);

        // ── GOOD HABITS ───────────────────────────────────────────────────────────
        final List<String> habitsRows = CollectionsKt.listOf(
                "##HUE",
                "#CASE",
                "LABEL",
                "AMID#",
                "WET##"
        );
        // The staircase is two squares deep, so the corner answers have three letters. The middle
        // column reads H, A, B, I, T, giving HABIT, and the last reads E, E, L, giving EEL.
        final Map<String, String> habitsClues = MapsKt.mapOf(
                TuplesKt.to("HUE", "Shade of colour"),
                TuplesKt.to("CASE", "Box for a violin - or a puzzle for a detective"),
                TuplesKt.to("LABEL", "Sticker on a jar saying what's inside"),
                TuplesKt.to("AMID", "In the middle of"),
                TuplesKt.to("WET", "Like a towel after a bath"),
                TuplesKt.to("LAW", "Rule everyone must follow"),
                TuplesKt.to("CAME", "Arrived"),
                TuplesKt.to("HABIT", "Something you do without thinking"),
                TuplesKt.to("USED", "Second-hand"),
                TuplesKt.to("EEL", "Snake-like fish")
        );
        // CAME in the second column begins at the C of CASE and ends at the E of WET.
        final CrosswordPuzzle habitsPuzzle =
                new CrosswordPuzzle("habits", "Good Habits", habitsRows, habitsClues);

        // ── BOOK CLUB ─────────────────────────────────────────────────────────────
        final List<String> bookclubRows = CollectionsKt.listOf(
                "##GIG",
                "#SIDE",
                "NOVEL",
                "AREA#",
                "PEN##"
        );
        // Same shape as Good Habits. The middle column gives GIVEN, and the first column gives
        // NAP, starting at the N of NOVEL.
        final Map<String, String> bookclubClues = MapsKt.mapOf(
                TuplesKt.to("GIG", "A band's concert"),
                TuplesKt.to("SIDE", "Left or right part"),
                TuplesKt.to("NOVEL", "Long story in a book"),
                TuplesKt.to("AREA", "Length times width"),
                TuplesKt.to("PEN", "Enclosure for sheep"),
                TuplesKt.to("NAP", "Forty winks"),
                TuplesKt.to("SORE", "Aching"),
                TuplesKt.to("GIVEN", "Handed over as a present"),
                TuplesKt.to("IDEA", "Bright thought"),
                TuplesKt.to("GEL", "Stuff to style hair with")
        );
        // Both G's of GIG begin down answers: GIVEN in the middle column and GEL in the last.
        final CrosswordPuzzle bookclubPuzzle =
                new CrosswordPuzzle("bookclub", "Book Club", bookclubRows, bookclubClues);

        // ── PEA POD ───────────────────────────────────────────────────────────────
        final List<String> peapodRows = CollectionsKt.listOf(
                "##POD",
                "#MANY",
                "SAUCE",
                "ELSE#",
                "ATE##"
        );
        // Same shape again. The middle column reads P, A, U, S, E, giving PAUSE, and the second
        // reads M, A, L, T, giving MALT.
        final Map<String, String> peapodClues = MapsKt.mapOf(
                TuplesKt.to("POD", "Peas grow in one"),
                TuplesKt.to("MANY", "Lots of"),
                TuplesKt.to("SAUCE", "Ketchup, for example"),
                TuplesKt.to("ELSE", "Someone ___ (another person)"),
                TuplesKt.to("ATE", "Had dinner"),
                TuplesKt.to("SEA", "Waves crash in it"),
                TuplesKt.to("MALT", "Ingredient in some milkshakes and biscuits"),
                TuplesKt.to("PAUSE", "Button that stops a film for a moment"),
                TuplesKt.to("ONCE", "___ upon a time"),
                TuplesKt.to("DYE", "Colour cloth")
        );
        // Pea Pod is built inline rather than in a local variable, but is placed by position like
        // the others; a puzzle reaches ALL only by being listed in this call.
        ALL = CollectionsKt.listOf(
                ballgownPuzzle,
                saltpepperPuzzle,
                kitchenPuzzle,
                logcabinPuzzle,
                pandaPuzzle,
                cottagePuzzle,
                weekendPuzzle,
                holidayPuzzle,
                skislopePuzzle,
                habitsPuzzle,
                bookclubPuzzle,
                new CrosswordPuzzle("peapod", "Pea Pod", peapodRows, peapodClues)
        );
    }
}
