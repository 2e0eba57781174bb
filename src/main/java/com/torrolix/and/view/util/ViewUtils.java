/*
 * Static helpers that the app's screens share. They read and write widget values, show, hide,
 * enable and disable views, parse and format numbers with US conventions, tint and cache icons,
 * build HTML hints and errors for input fields, and shift colors. Most methods stand alone, but
 * several share paths: reads go through readViewValue, writes through setValueFromArray, icons
 * through loadDrawable and its LRU cache, and hints and errors through helpers that prefer an
 * enclosing TextInputLayout. The static state includes the drawable cache, the color filters and
 * hex strings, and the cached display and rotation, all kept for the life of the process.
 */
package com.torrolix.and.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.util.Labeled;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.util.FragmentPagerAdapter;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.ApplicationHolder;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewUtils {
    protected static final String TAG = "e";
    /**
     * Color matrix that inverts color: each channel becomes -1 times the channel plus 255, and
     * alpha passes through unchanged, so red 200 becomes 55.
     */
    private static final float[] invertMatrix = new float[]{-1.0f, 0f, 0f, 0f, 255, 0f, -1.0f, 0f, 0f, 255, 0f, 0f, -1.0f, 0f, 255, 0f, 0f, 0f, 1.0f, 0f};
    private static float grayOffset = 0;
    /**
     * Grayscale matrix that sets each of red, green and blue to 0.33 times (R+G+B) plus
     * grayOffset, with alpha unchanged; a pixel (90,120,150) gives 0.33*360 = 118.8 in every
     * channel. grayOffset is read when this array is built, so changing it later does not change
     * the matrix.
     */
    private static final float[] grayMatrix = new float[]{0.33f, 0.33f, 0.33f, 0, grayOffset, 0.33f, 0.33f, 0.33f, 0, grayOffset, 0.33f, 0.33f, 0.33f, 0, grayOffset, 0, 0, 0, 1, 0};
    public static ColorMatrixColorFilter invertFilter = new ColorMatrixColorFilter(invertMatrix);
    public static ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
    /**
     * LruCache measures size as one unit per entry by default, so this holds up to 300 drawables
     * keyed by resource, tint and size.
     */
    private static LruCache<String, Drawable> drawableCache = new LruCache<String, Drawable>(300);
    public static int grayColor = Color.GRAY;
    /**
     * An opaque int formats as eight hex digits with the alpha first, so substring(2) keeps only
     * RGB; Color.GRAY gives "888888". The result can go into an HTML font color.
     */
    public static String grayHex = String.format("%X", ViewUtils.grayColor).substring(2);
    public static int blackColor = Color.BLACK;
    public static String blackHex = String.format("%X", ViewUtils.blackColor).substring(2);
    /**
     * Filled on first use by getDisplay and reused for every later call, whatever context those
     * calls pass.
     */
    private static Display displayCache;
    private static Integer rotationCache;

    public static List<View> findViewsByTag(ViewGroup viewGroup, Object tag) {
        ArrayList<View> viewList = new ArrayList<View>();
        ViewUtils.collectByTag(viewGroup, tag, viewList);
        return viewList;
    }

    /**
     * Walks the tree depth first, checking a parent before its children, so matches come back in
     * layout order and include the root itself. tag must be non-null because equals is called on
     * it.
     */
    private static void collectByTag(View viewRoot, Object tag, List<View> viewList) {
        if (tag.equals(viewRoot.getTag())) {
            viewList.add(viewRoot);
        }
        if (viewRoot instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) viewRoot;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ViewUtils.collectByTag(viewGroup.getChildAt(i), tag, viewList);
            }
        }
    }

    /**
     * Draws the drawable stretched to a size by size square, whatever its intrinsic aspect ratio.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Copies the bitmap onto a transparent one of the same size with paint alpha 50 out of 255, so
     * the result is about 20 percent opaque.
     */
    public static Bitmap faded(Bitmap bitmap) {
        Bitmap alpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alpha);
        canvas.drawARGB(0, 0, 0, 0);
        Paint paint = new Paint();
        paint.setAlpha(50);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return alpha;
    }

    public static String getViewValue(View view, String defaultValue) {
        return ViewUtils.readViewValue(view, defaultValue);
    }

    /**
     * Spinner values come from the selected item's toString, and SeekBar values from the boxed
     * progress, so progress 42 gives "42". Other view types, or a Spinner with nothing selected,
     * give defaultValue.
     */
    private static String readViewValue(View view, String defaultValue) {
        Object object = null;
        if (view instanceof Spinner) {
            object = ((Spinner) view).getSelectedItem();
        } else if (view instanceof EditText) {
            object = ((EditText) view).getText().toString();
        } else if (view instanceof android.widget.SeekBar) {
            object = ((SeekBar) view).getProgress();
        }
        if (object != null) {
            return String.valueOf(object);
        } else {
            return defaultValue;
        }
    }

    public static <T> T getSelectedValue(Spinner spinner, T[] values) {
        // The array must be in the same order as the Spinner's items, because the selected
        // position indexes it directly.
        return values[spinner.getSelectedItemPosition()];
    }

    public static <T extends Enum<?>> T getSelectedEnum(Spinner spinner, T[] enums) {
        return enums[spinner.getSelectedItemPosition()];
    }

    public static void setFabEnabled(FloatingActionButton floatingActionButton, boolean enabled) {
        if (floatingActionButton == null) {
            return;
        }
        floatingActionButton.setEnabled(enabled);
    }

    public static void setFabVisible(FloatingActionButton floatingActionButton, boolean visible) {
        if (floatingActionButton == null) {
            return;
        }
        if (visible) {
            floatingActionButton.show();
        } else {
            floatingActionButton.hide();
        }
    }

    public static void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setImageButtonEnabled(ImageButton imageButton, boolean enabled) {
        if (imageButton == null) {
            return;
        }
        imageButton.setEnabled(enabled);
    }

    public static void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
    }

    public static void setMenuItemEnabled(MenuItem menuItem, boolean enabled) {
        if (menuItem == null) {
            return;
        }
        menuItem.setEnabled(enabled);
        // A disabled item's icon is drawn at alpha 64 of 255, so it looks dimmed as well as
        // refusing clicks.
        menuItem.getIcon().setAlpha(enabled ? 255 : 64);
    }

    /**
     * Sets the value shown by the view. For a Spinner the item equal to the value is selected.
     *
     * @param view                view to update
     * @param value               value to show
     * @param valueListResourceId string array with the Spinner values, or 0 to search the Spinner items
     */
    public static void setValueFromArray(View view, String value, int valueListResourceId) {
        if (view == null) {
            return;
        }
        if (view instanceof Spinner) {
            // Get the indexed value
            int index = -1;
            // A positive resource id means value is looked up in that string array. Otherwise the
            // Spinner's own items are searched for an equal value.
            if (valueListResourceId > 0) {
                String[] valueList = view.getResources().getStringArray(valueListResourceId);
                index = Arrays.asList(valueList).indexOf(value);
            } else {
                index = indexOfItem((Spinner) view, value);
            }
            // Set the value for Spinner
            ((Spinner) view).setSelection(index);
        } else if (view instanceof ListView) {
            // ListView is checked before the generic TextView branch. EditText must also come
            // before TextView, because EditText is a subclass and would otherwise be treated as
            // plain text.
            ViewUtils.selectListItem((ListView) view, value);
        } else if (view instanceof EditText) {
            ((EditText) view).setText(value);
        } else if (view instanceof SeekBar) {
            ((SeekBar) view).setProgress(Integer.parseInt(value));
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else {
            // Any view type not handled above fails fast at run time instead of being silently
            // ignored.
            throw new RuntimeException("unsupported view type. Implement!" + view);
        }
    }

    /**
     * Compares each adapter item with equals against the string, so only items that are themselves
     * equal Strings can match. If nothing matches, position 0 is returned.
     */
    private static int indexOfItem(Spinner spinner, String stringValue) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(stringValue)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Stops at the first equal item. When nothing matches, the list is left untouched, with no
     * selection and no checked state changed.
     */
    private static void selectListItem(ListView listView, String value) {
        int index = -1;
        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.getAdapter().getItem(i).equals(value)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            listView.setSelection(index);
            listView.setItemChecked(index, true);
        }
    }

    /**
     * Always searches the Spinner's own items, because it passes 0 as the resource id.
     */
    public static void setValue(View view, String stringValueYearsTime) {
        ViewUtils.setValueFromArray(view, stringValueYearsTime, 0);
    }

    /**
     * A null value, or one not found in values, selects position 0, so the Spinner never keeps a
     * stale selection.
     */
    public static <T extends Enum<?>> void selectEnum(Spinner spinner, T value, T[] values) {
        if (spinner == null) {
            return;
        }
        if (value != null) {
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i])) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }
        spinner.setSelection(0);
    }

    public static void selectString(Spinner spinner, String value, String[] values) {
        if (spinner == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                spinner.setSelection(i);
                return;
            }
        }
        spinner.setSelection(0);
    }

    public static void selectInt(Spinner spinner, int value, int[] values) {
        if (spinner == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                spinner.setSelection(i);
                return;
            }
        }
        spinner.setSelection(0);
    }

    /**
     * Returns null when the text does not parse, including empty text, so callers must handle a
     * missing date.
     */
    public static Date parseDate(EditText editText, DateFormat dateFormat) {
        try {
            return dateFormat.parse(editText.getText().toString());
        } catch (ParseException e) {
            return null;
        }
    }

    public static void setDate(EditText editText, Date dateValue, DateFormat dateFormat) {
        if (dateValue != null) {
            editText.setText(dateFormat.format(dateValue));
        } else {
            editText.setText("");
        }
    }

    public static boolean isButtonChecked(CompoundButton compoundButton) {
        if (compoundButton == null) {
            return false;
        }
        return compoundButton.isChecked();
    }

    /**
     * Text that cannot be parsed, such as an empty string, yields 0.0.
     */
    public static double parseNumber(String numberAsString) {
        return ViewUtils.parseNumberOr(numberAsString, 0.0);
    }

    /**
     * Uses US conventions, so "." is the decimal separator. Commas are stripped before parsing, so
     * "1,234.5" becomes "1234.5" and parses to 1234.5. A ParseException returns valueIfEmpty, or
     * is rethrown unchecked when that is null.
     */
    public static double parseNumberOr(CharSequence editText, Double valueIfEmpty) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setGroupingUsed(false);

        try {
            String textAsString = editText.toString().replace(",", "");

            return numberFormat.parse(textAsString).doubleValue();
        } catch (ParseException e) {
            if (valueIfEmpty == null) {
                throw new RuntimeException(e);
            } else {
                return valueIfEmpty;
            }
        }
    }

    /**
     * The counterpart of parseNumberOr: the value that stands for empty is shown as "", and
     * anything else is formatted. With valueIfEmpty 0.0, 0.0 gives "" and 2.5 gives "2.5".
     */
    public static String formatNumberOrEmpty(double value, Double valueIfEmpty) {
        if (valueIfEmpty == null || value != valueIfEmpty) {
            return ViewUtils.formatNumberWithDigits(value, 3, 0);
        } else {
            return "";
        }
    }

    public static String formatNumber(double value) {
        return formatNumberWithDigits(value, 3, 0);
    }

    /**
     * Grouping is off and the locale is US, so 12345.6789 with 3 and 0 digits gives "12345.679",
     * and 2.0 gives "2".
     */
    public static String formatNumberWithDigits(double value, int maxFractionDigits, int minFractionDigits) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(maxFractionDigits);
        numberFormat.setMinimumFractionDigits(minFractionDigits);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(value);
    }

    /**
     * After installing the formatter, this reads NumberPicker's private mInputText field by
     * reflection and clears its input filters. Any reflection failure is only printed, and the
     * formatter stays set.
     */
    public static void setPickerFormatter(NumberPicker np, NumberPicker.Formatter telnoPickerFormatter) {

        np.setFormatter(telnoPickerFormatter);
        np.invalidate();

        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText"); //NoSuchFieldException
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(np); //IllegalAccessException, IllegalArgumentException
            inputText.setFilters(new InputFilter[0]);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the same adapter again rebuilds the list's child views. The state saved beforehand
     * is then restored so that the scroll position survives the rebuild.
     */
    public static void resetListState(AbsListView listView) {
        Parcelable state = listView.onSaveInstanceState();
        listView.setAdapter(listView.getAdapter());
        listView.onRestoreInstanceState(state);
    }

    public static int dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, so at 480 dpi 10 dp becomes 10*3 = 30 px. The cast
        // truncates, so fractional pixels are dropped.
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    public static float pxToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Always posts to the main looper, even when called on the main thread, so the change happens
     * on a later loop pass and not before this method returns.
     */
    public static void setVisibleOnMainThread(final View view, final boolean visible) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setViewVisible(view, visible);
            }
        });
    }

    public static void setTextOnMainThread(final EditText editText, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                editText.setText(text);
            }
        });
    }

    public static int withAlpha(int color, double ratio) {
        // Scales only the alpha and rounds it; an opaque color with ratio 0.5 gets alpha
        // round(127.5) = 128, and the RGB channels stay the same.
        return Color.argb((int) Math.round(Color.alpha(color) * ratio), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Shows the metric's full-size tinted icon. When a metric is given, the text is set to its
     * label over an empty value line.
     */
    public static void setDrawable(TextView textView, Metric metric) {
        ViewUtils.setDrawable(textView, metric, false, true);

        if (metric != null) {
            ViewUtils.setFormattedText(textView, metric, "");
        }
    }

    public static void setCompoundIcon(TextView compountTV, Metric metric) {
        // Places the icon above the text, tinted with the metric's color.
        Drawable drawable = ViewUtils.loadDrawable(metric.iconResourceId, metric.colorResourceId, false, compountTV.getContext());
        compountTV.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public static void setDrawable(View textView, Metric metric, boolean small, boolean colored) {

        if (!(textView instanceof TextView)) {
            return;
        }
        Drawable drawable;

        if (metric == null) {
            drawable = ViewUtils.getEmptyDrawable(small, textView.getContext());
        } else {
            // A tint id of -1 tells loadDrawable to skip tinting. A null metric shows the
            // placeholder icon, which keeps the text's alignment.
            drawable = ViewUtils.loadDrawable(metric.iconResourceId, colored ? metric.colorResourceId : -1, small, textView.getContext());
        }
        ((TextView) textView).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public static Drawable getDrawable(int resourceId, int tintResourceId, Context context) {
        return ViewUtils.loadDrawable(resourceId, tintResourceId, false, context);
    }

    private static Drawable getEmptyDrawable(boolean small, Context context) {
        return ViewUtils.loadDrawable(R.drawable.empty, -1, small, context);
    }

    /**
     * The cache key joins resource, tint and size, so resource 7 with no tint at small size
     * becomes "7_-1_true"; each combination is built once and the same instance is returned
     * afterwards. The small path decodes the bitmap and scales it to the indicator icon height as
     * a square.
     */
    private static Drawable loadDrawable(int resourceId, int colorResourceId, boolean small, Context context) {
        Drawable drawable;
        String key = resourceId + "_" + colorResourceId + "_" + small;

        drawable = drawableCache.get(key);
        if (drawable == null) {
            if (small) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
                int size = context.getResources().getDimensionPixelSize(R.dimen.indicator_icon_height);
                Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
                drawable = new BitmapDrawable(context.getResources(), bitmapScaled);
            } else {
                drawable = context.getResources().getDrawable(resourceId);
            }
            if (colorResourceId >= 0) {
                // mutate() stops the tint from changing the drawable state that other users of the
                // same resource share.
                Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
                DrawableCompat.setTint(wrappedDrawable, context.getResources().getColor(colorResourceId));
                drawable = wrappedDrawable;
            }
            drawableCache.put(key, drawable);
        }
        return drawable;
    }

    /**
     * Tries the requested fragment class, then the default class, and leaves the current page as
     * it is if neither is in the adapter's list.
     */
    public static void selectPage(String fragmentClassName, FragmentPagerAdapter adapter, ViewPager viewPager, String defaultClassName) {
        int position = -1;
        if (fragmentClassName != null) {
            position = adapter.fragmentClassNames.indexOf(fragmentClassName);
        }
        if (position < 0 && defaultClassName != null) {
            position = adapter.fragmentClassNames.indexOf(defaultClassName);
        }
        if (position >= 0) {
            viewPager.setCurrentItem(position, true);
        }
    }

    /**
     * An adapter with no pages yields the default name. Otherwise the current item's position
     * indexes the adapter's class-name list.
     */
    public static String getCurrentPage(FragmentPagerAdapter fragmentPagerAdapter, ViewPager viewPager, String defaultClassName) {
        if (fragmentPagerAdapter.fragmentClassNames.isEmpty()) {
            return defaultClassName;
        } else {
            return fragmentPagerAdapter.fragmentClassNames.get(viewPager.getCurrentItem());
        }
    }

    public static void setMenuItemVisible(MenuItem searchMenuItem, boolean visible) {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(visible);
        }
    }

    /**
     * Synchronized so that concurrent first calls build and install the configuration only once.
     * Later calls find the loader initialised and return the same instance.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            // Build the configuration on first use, filling every unset option with a default
            imageLoader.init(new ImageLoaderConfiguration.Builder(context).build());
        }
        return imageLoader;
    }

    private static Spanned formatTitle(CharSequence text, Metric metric, Context context) {
        // Builds two lines of HTML: the metric's label, small and gray, over the given text, large
        // and black.
        return Html.fromHtml(String.format("<small><font color=\"#%s\">%s</font></small><br/><big><font color=\"#%s\">%s</font></big>", String.format("%X", ViewUtils.grayColor).substring(2), context.getString(metric.labelResourceId), ViewUtils.blackHex, text));
    }

    public static void setFormattedText(TextView textView, Metric metric, CharSequence text) {
        textView.setText(ViewUtils.formatTitle(text, metric, textView.getContext()));
    }

    public static void setLabel(EditText field, Metric metric, Labeled value) {
        ViewUtils.setLabel(field, metric, value, null);
    }

    public static void setLabel(EditText field, Metric metric, Labeled value, String prefix) {
        if (field == null) {
            return;
        }
        // The label text comes from the metric's string resource through the application-wide
        // context, so field's own context is not needed.
        ViewUtils.setHintSpanned(field, Html.fromHtml(ViewUtils.buildLabel(ApplicationHolder.application.getString(metric.labelResourceId), value, prefix)));
    }

    public static void setLabel(EditText field, String title, Labeled value) {
        if (field == null) {
            return;
        }

        String label = ViewUtils.buildLabel(title, value, null);
        ViewUtils.setHintSpanned(field, Html.fromHtml(label));
    }

    /**
     * The parent and grandparent are both checked, so that a field inside an intermediate
     * container within a TextInputLayout still puts its hint on the layout.
     */
    private static void setHintSpanned(EditText field, Spanned spanned) {
        // The hint goes to an enclosing TextInputLayout when there is one
        if (field.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) field.getParent()).setHint(spanned);
        } else if (field.getParent() != null && field.getParent().getParent() instanceof TextInputLayout) {
            ((TextInputLayout) field.getParent().getParent()).setHint(spanned);
        } else {
            field.setHint(spanned);
        }
    }

    /**
     * Adds a bold parenthesised suffix only when a prefix or value is present; title "Distance",
     * prefix "max" and a value whose getLabel() returns "km" give "Distance <b>(max km)</b>".
     */
    private static String buildLabel(String title, Labeled value, String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(title);

        if (value != null || prefix != null) {
            sb.append(" <b>(");
        }
        if (prefix != null) {
            sb.append(prefix);
        }
        if (value != null) {
            if (prefix != null) {
                sb.append(" ");
            }
            sb.append(value.getLabel());
        }
        if (value != null || prefix != null) {
            sb.append(")</b>");
        }
        return sb.toString();
    }

    public static void setButtonChecked(CompoundButton field, boolean checked) {
        if (field == null) {
            return;
        }
        field.setChecked(checked);
    }

    public static void clearError(EditText editText) {
        ViewUtils.setError(editText, null);
    }

    private static void setError(EditText editText, CharSequence error) {
        // The error is set on the enclosing TextInputLayout, if it is the direct parent, and
        // always on the field itself. A null error clears both.
        if (editText.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) editText.getParent()).setError(error);
        }
        editText.setError(error);
    }

    public static boolean validateNotBefore(Date value, Date minValue, EditText viewToReportError) {
        // A null value counts as valid, and a value equal to the bound also passes; only a date
        // strictly before minValue sets the error and returns false.
        if (value == null || (value.after(minValue) || value.equals(minValue))) {
            ViewUtils.setError(viewToReportError, null);
            return true;
        } else {
            ViewUtils.setError(viewToReportError, com.torrolix.and.util.ApplicationHolder.application.getString(R.string.error_date_less_than, TimeFormat.formatDateLong(minValue)));
            return false;
        }
    }

    public static boolean validateNotAfter(Date value, Date maxValue, EditText viewToReportError) {
        // Mirror of validateNotBefore: null or equal passes, and only a date strictly after
        // maxValue fails.
        if (value == null || (value.before(maxValue) || value.equals(maxValue))) {
            ViewUtils.setError(viewToReportError, null);
            return true;
        } else {
            ViewUtils.setError(viewToReportError, com.torrolix.and.util.ApplicationHolder.application.getString(R.string.error_date_more_than, TimeFormat.formatDateLong(maxValue)));
            return false;
        }
    }

    public static int getBrightColor(Metric metric) {
        // Lightens the metric's color by 30 percent per channel, keeping its alpha.
        return brighten(com.torrolix.and.util.ApplicationHolder.application.getResources().getColor(metric.colorResourceId), 0.3f);
    }

    /**
     * Each RGB channel is multiplied by (1 + ratio) and capped at 255, so with 0.3 a channel of
     * 100 becomes 130 and one of 200 becomes 255. Alpha is kept.
     */
    public static int brighten(int color, double ratio) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        r = scaleChannel(r, ratio);
        g = scaleChannel(g, ratio);
        b = scaleChannel(b, ratio);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * The opposite of brighten: with 0.2, channel 100 becomes 80.
     */
    public static int darken(int color, float ratio) {
        return brighten(color, -ratio);
    }

    private static int scaleChannel(int value, double ratio) {
        // The cast truncates toward zero, so 100 with ratio 0.25 gives 125, and 7 with 0.3 gives 9
        // (9.1 truncated).
        return (int) Math.min((value + (ratio * value)), 255);
    }

    public static String getViewValueOrEmpty(View view) {
        return ViewUtils.readViewValue(view, "");
    }

    /**
     * Returns the first rotation ever read unless readRotation is called again, so callers must
     * refresh it after the screen turns.
     */
    public static int getRotation(Context context) {
        if (rotationCache == null) {
            rotationCache = readRotation(context);
        }
        return rotationCache;
    }

    /**
     * Always asks the display again and overwrites the cached rotation that getRotation returns.
     */
    public static int readRotation(Context context) {
        rotationCache = ViewUtils.getDisplay(context).getRotation();
        return rotationCache;
    }

    private static Display getDisplay(Context context) {
        if (displayCache == null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            displayCache = wm.getDefaultDisplay();
        }
        return displayCache;
    }
}
