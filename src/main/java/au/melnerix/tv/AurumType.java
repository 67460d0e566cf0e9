package au.melnerix.tv;

import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontListFontFamily;
import androidx.compose.ui.text.font.FontVariation$SettingInt;
import androidx.compose.ui.text.font.FontVariation$Settings;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.ResourceFont;
import androidx.compose.ui.text.internal.InlineClassHelperKt;

import coil.util._Bitmaps;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt__CollectionsKt;
import kotlin.collections.CollectionsKt__IterablesKt;

public abstract class AurumType {
    public static final FontListFontFamily Display;
    public static final FontListFontFamily Sans;
    public static final TextStyle displayL;
    public static final TextStyle title;
    public static final TextStyle headline;
    public static final TextStyle body;
    public static final TextStyle label;
    public static final TextStyle overline;
    public static final TextStyle caption;

    static {
        // Display has entries for weights 500 and 600 only. Styles using it should stay within
        // those weights.
        Iterable<Number> listOf = CollectionsKt__CollectionsKt.listOf((Object[]) new Integer[]{500, 600});
        // The list is a real collection, so the ArrayList is sized exactly; 10 is used only for
        // iterables with no size.
        int collectionSizeOrDefault = CollectionsKt__IterablesKt.collectionSizeOrDefault(listOf, 10);
        ArrayList arrayList = new ArrayList(collectionSizeOrDefault);
        Iterator<Number> it = listOf.iterator();
        while (it.hasNext()) {
            int intValue = it.next().intValue();
            FontWeight fontWeight = new FontWeight(intValue);
            // A weight outside 1 to 1000, e.g. 0 or 1001, throws here before any font entry is
            // added.
            if (1 > intValue || intValue >= 1001) {
                InlineClassHelperKt.throwIllegalArgumentException("'wght' value must be in [1, 1000]. Actual: " + intValue);
            }
            FontVariation$Settings settings = new FontVariation$Settings(new FontVariation$SettingInt[]{new FontVariation$SettingInt(intValue)});
            arrayList.add(new ResourceFont(R.font.cormorant_garamond_variable, fontWeight, settings));
        }
        Display = _Bitmaps.FontFamily((ResourceFont[]) arrayList.toArray(new ResourceFont[0]));
        // Sans covers weights 400, 500, 600 and 700. Every Sans style below uses one of these.
        Iterable<Number> listOf2 = CollectionsKt__CollectionsKt.listOf((Object[]) new Integer[]{400, 500, 600, 700});
        int collectionSizeOrDefault2 = CollectionsKt__IterablesKt.collectionSizeOrDefault(listOf2, 10);
        ArrayList arrayList2 = new ArrayList(collectionSizeOrDefault2);
        Iterator<Number> it2 = listOf2.iterator();
        while (it2.hasNext()) {
            int intValue2 = it2.next().intValue();
            FontWeight fontWeight2 = new FontWeight(intValue2);
            if (1 > intValue2 || intValue2 >= 1001) {
                InlineClassHelperKt.throwIllegalArgumentException("'wght' value must be in [1, 1000]. Actual: " + intValue2);
            }
            FontVariation$Settings settings2 = new FontVariation$Settings(new FontVariation$SettingInt[]{new FontVariation$SettingInt(intValue2)});
            arrayList2.add(new ResourceFont(R.font.manrope_variable, fontWeight2, settings2));
        }
        Sans = _Bitmaps.FontFamily((ResourceFont[]) arrayList2.toArray(new ResourceFont[0]));
        FontListFontFamily fontListFontFamily = Display;
        long jSp = ResultKt.getSp(48);
        long jSp2 = ResultKt.getSp(50);
        FontWeight fontWeight = new FontWeight(500);
        new TextStyle(0L, jSp, fontWeight, fontListFontFamily, 0L, null, null, 0, jSp2, 16646105);
        long jSp3 = ResultKt.getSp(30);
        long jSp4 = ResultKt.getSp(34);
        FontWeight fontWeight2 = new FontWeight(500);
        // Line height is larger than font size throughout, e.g. 30sp text on a 34sp line.
        displayL = new TextStyle(0L, jSp3, fontWeight2, fontListFontFamily, 0L, null, null, 0, jSp4, 16646105);
        title = new TextStyle(0L, ResultKt.getSp(20), new FontWeight(600), Sans, 0L, null, null, 0, ResultKt.getSp(24), 16646105);
        headline = new TextStyle(0L, ResultKt.getSp(16), new FontWeight(600), Sans, 0L, null, null, 0, ResultKt.getSp(20), 16646105);
        body = new TextStyle(0L, ResultKt.getSp(13), new FontWeight(400), Sans, 0L, null, null, 0, ResultKt.getSp(19), 16646105);
        label = new TextStyle(0L, ResultKt.getSp(11), new FontWeight(600), Sans, 0L, null, null, 0, ResultKt.getSp(14), 16646105);
        // Overline has the tightest line, 10sp text on an 11sp line.
        overline = new TextStyle(0L, ResultKt.getSp(10), new FontWeight(700), Sans, 0L, null, null, 0, ResultKt.getSp(11), 16646105);
        caption = new TextStyle(0L, ResultKt.getSp(10), new FontWeight(500), Sans, 0L, null, null, 0, ResultKt.getSp(14), 16646105);
    }

    public static TextStyle getBody() {
        return body;
    }

    public static FontListFontFamily getDisplay() {
        return Display;
    }
}
