/*
 * Shows a single-choice color picker dialog and supplies the color math behind it. The list holds
 * the current color, if valid, followed by 125 preset colors, with each row drawn in its own
 * color. The dialog buttons and the left and right keys lighten, darken or change the alpha of the
 * chosen color. One-element arrays for the current value, the last clicked row and the alpha mode
 * are shared by the adapter, the click listener, the key listener and the tuning listener. Every
 * tuning step posts the resulting color string to the caller's Handler as message 1.
 */
package cn.valvonex.common.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvonex.common.R;
import cn.valvonex.common.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ColorUtils {

    /**
     * The third argument is 0 to reload the clicked row's preset, Integer.MIN_VALUE to take a
     * newly checked row's text, 1 to step up, or -1 to step down.
     */
    public interface IDialogTuningListener {
        void onTuned(AlertDialog dialog, int checkedItem, int clickedItem);
    }

    /**
     * The lightness is kept in its own array and scaled step by step, rather than recomputed from
     * the rounded ARGB value, so repeated small steps do not get lost to rounding.
     */
    private static IDialogTuningListener createTuningListener(String[] curValue, boolean[] explicitAlpha, Handler handler) {
        int[] prevColor = new int[]{0};
        float[] prevLightness = new float[]{0.0F};
        if (!TextUtils.isEmpty(curValue[0])) {
            prevColor[0] = Color.parseColor(curValue[0]);
            prevLightness[0] = getLightness(prevColor[0]);
        }

        return (dialog, whichItem, whichButton) -> {
            ListView listView = dialog.getListView();
            ArrayAdapter adapter = (ArrayAdapter)listView.getAdapter();
            int checkedItem = listView.getCheckedItemPosition();
            View view = Utils.getViewAtPosition(checkedItem, listView, false);
            TextView checkedView = view instanceof TextView ? (TextView)view : null;
            // Both selection cases reset the lightness baseline to the newly chosen color, so
            // later steps scale from that color.
            if (whichButton == 0 || whichButton == -2147483648) {
                if (whichButton == 0) {
                    curValue[0] = (String)adapter.getItem(whichItem);
                    int currentColor = parseColorSafe(curValue[0]);
                    prevColor[0] = currentColor;
                    prevLightness[0] = getLightness(currentColor);
                } else if (checkedView != null) {
                    curValue[0] = checkedView.getText().toString();
                    int currentColor = parseColorSafe(curValue[0]);
                    prevColor[0] = currentColor;
                    prevLightness[0] = getLightness(currentColor);
                }
            } else if (whichButton == 1 || whichButton == -1) {
                // Color.parseColor accepts both the uppercase preset strings and the lowercase
                // strings written after a tuning step.
                int curColor = Color.parseColor(curValue[0]);
                if (explicitAlpha[0]) {
                    int a = Color.alpha(curColor);
                    if (whichButton == 1) {
                        // Alpha moves in steps of 8 and is clamped to 0..255; for example, alpha
                        // 128 becomes 136 on step up, and 255 stays 255.
                        a = Math.min(255, a + 8);
                    } else {
                        a = Math.max(0, a - 8);
                    }

                    // Masking with 0x00FFFFFF keeps the RGB bits, and the new alpha is shifted
                    // into the top byte.
                    curColor = curColor & 16777215 | a << 24;
                } else {
                    float[] hsl = new float[3];
                    rgbToHsl(prevColor[0], hsl);
                    if (whichButton == 1) {
                        // Lightness is a percentage scaled by 2% per step: 50 becomes 51 on step
                        // up (capped at 100) and 49 on step down. Hue and saturation come from the
                        // baseline color, not the current one.
                        prevLightness[0] = Math.min(100.0F, prevLightness[0] * 1.02F);
                    } else {
                        prevLightness[0] *= 0.98F;
                    }

                    hsl[2] = prevLightness[0];
                    // The existing alpha is kept, converted from 0..255 to the 0..1 that hslToArgb
                    // expects.
                    curColor = hslToArgb(hsl, (float)Color.alpha(curColor) / 255.0F);
                }

                curValue[0] = formatColorLower(curColor);
            }

            // The checked row is recolored and relabeled with the new value at once, without
            // waiting for the adapter to redraw it.
            if (checkedView != null && checkedItem >= 0) {
                checkedView.setTextColor(parseColorSafe(curValue[0]));
                checkedView.setText(curValue[0]);
            }

            handler.obtainMessage(1, curValue[0]).sendToTarget();
        };
    }

    /**
     * The key listener is installed only when the dialog and listener are non-null and
     * tuneBackground is true; otherwise the dialog is left unchanged.
     */
    public static void setupKeyListener(AlertDialog dialog, IDialogTuningListener listener, boolean tuneBackground, boolean tuneSelectedOnly) {
        if (dialog != null && listener != null && tuneBackground) {
            dialog.setOnKeyListener(createKeyListener(listener, tuneSelectedOnly));
        }

    }

    private static ArrayAdapter createColorAdapter(final Activity ctx, String curColor, final String[] curValue) {
        ArrayAdapter adapter = new ArrayAdapter(ctx, android.R.layout.select_dialog_singlechoice) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                boolean checkedItem = parent instanceof ListView && ((ListView)parent).getCheckedItemPosition() == position;
                // The checked row shows the tuned value instead of its preset text; every
                // non-empty row is then drawn in the color it names, and unparseable text gets
                // color 0.
                if (view instanceof CheckedTextView && checkedItem && !TextUtils.isEmpty(curValue[0])) {
                    ((CheckedTextView)view).setText(curValue[0]);
                }

                if (view instanceof TextView) {
                    TextView tv = (TextView)view;
                    if (!TextUtils.isEmpty(tv.getText())) {
                        tv.setTextColor(parseColorSafe(tv.getText().toString()));
                    }
                }

                return view;
            }
        };
        adapter.addAll(buildColorChoices(curColor));
        return adapter;
    }

    /**
     * Button constants follow DialogInterface: -3 is neutral, -1 positive and -2 negative, while
     * values of 0 or more are list row indexes.
     */
    private static DialogInterface.OnClickListener createClickListener(int[] prevItem, IDialogTuningListener listener, Handler handler) {
        return (dialog, whichButton) -> {
            if (whichButton == -3) {
                handler.obtainMessage(2).sendToTarget();
            } else if (dialog instanceof AlertDialog) {
                AlertDialog ad = (AlertDialog)dialog;
                // Any row or button click enables the positive and negative buttons, which
                // showColorDialog disables when no valid color was given.
                ad.getButton(-1).setEnabled(true);
                ad.getButton(-2).setEnabled(true);
                ListView listView = ad.getListView();
                int checkedItem = listView.getCheckedItemPosition();
                if (whichButton >= 0) {
                    // Clicking the same row again reloads its preset text and discards earlier
                    // tuning; clicking a different row records it and takes that row's displayed
                    // text.
                    if (prevItem[0] == whichButton) {
                        listener.onTuned(ad, checkedItem, 0);
                    } else {
                        prevItem[0] = whichButton;
                        listener.onTuned(ad, checkedItem, -2147483648);
                    }
                }

                if (whichButton == -1 || whichButton == -2) {
                    listener.onTuned(ad, checkedItem, whichButton == -1 ? 1 : -1);
                }

            }
        };
    }

    private static DialogInterface.OnKeyListener createKeyListener(IDialogTuningListener listener, boolean tuneSelectedOnly) {
        return (dialog, keyCode, event) -> {
            // Acts only on key-up of DPAD_LEFT (21) or DPAD_RIGHT (22) in an AlertDialog; for
            // other keys it returns false so normal handling goes on.
            if (dialog instanceof AlertDialog && event.getAction() == 1 && (event.getKeyCode() == 21 || event.getKeyCode() == 22)) {
                AlertDialog ad = (AlertDialog)dialog;
                ListView listView = ad.getListView();
                if (listView.hasFocus()) {
                    int focusedItem = listView.getSelectedItemPosition();
                    if (focusedItem >= 0) {
                        boolean decrement = event.getKeyCode() == 21;
                        int checkedItem = listView.getCheckedItemPosition();
                        // Left and right tune only the row that is both focused and checked: left
                        // steps down and right steps up.
                        if (focusedItem == checkedItem) {
                            listener.onTuned(ad, focusedItem, decrement ? -1 : 1);
                            return true;
                        }

                        // On an unchecked row, left moves focus to a dialog button, and right
                        // (when tuneSelectedOnly is set) focuses and clicks the title view.
                        if (decrement) {
                            Utils.focusDialogButton(ad);
                            return true;
                        }

                        if (tuneSelectedOnly) {
                            View titleView = Utils.getAlertTitleView(ad);
                            if (titleView != null) {
                                titleView.requestFocus();
                                titleView.performClick();
                            }
                        }
                    }

                    // The event is consumed whenever the list has focus, even when no row is
                    // selected.
                    return true;
                }
            }

            return false;
        };
    }

    /**
     * Returns the HSL lightness as a percentage from 0 to 100.
     */
    public static float getLightness(int color) {
        float[] hsl = new float[3];
        rgbToHsl(color, hsl);
        return hsl[2];
    }

    public static String[] buildColorChoices(String curColor) {
        List colors = new ArrayList();
        int count = 0;

        int i=0;
        // Each channel takes 0, 64, 128, 192 and 256, with 256 clamped to 255. That makes 5 values
        // per channel, so 125 opaque colors.
        for(;i <= 256; i += 64) {
            int j=0;
            for(; j <= 256; j += 64) {
                for(int k = 0;k <= 256;k += 64) {
                    int r = Math.min(i, 255);
                    int g = Math.min(j, 255);
                    int b = Math.min(k, 255);
                    int color = Color.rgb(r, g, b);
                    colors.add(color);
                }
            }
        }
        sortByLuminance(colors);
        boolean curColorEmpty = TextUtils.isEmpty(curColor);
        // The array has one extra slot when a current color is given, and that color goes first in
        // uppercase. An empty value yields just the 125 presets.
        String[] texts = new String[colors.size() + (curColorEmpty ? 0 : 1)];
        if (!curColorEmpty) {
            texts[count++] = curColor.toUpperCase();
        }

        Iterator iterator = colors.iterator();

        while(iterator.hasNext()) {
            int color = (Integer)iterator.next();
            texts[count++] = formatColorUpper(color);
        }

        return texts;
    }

    public static int hslToArgb(float[] hsl, float alpha) {
        float h = hsl[0];
        float s = Utils.clamp(hsl[1], 0.0F, 100.0F);
        float l = Utils.clamp(hsl[2], 0.0F, 100.0F);
        float a = Utils.clamp(alpha, 0.0F, 1.0F);
        // Hue is normalized to a 0..1 fraction, with saturation and lightness from percentages.
        // For hsl (0, 100, 50): s = 1 and l = 0.5 take the else branch, so q = 1 and p = 0, giving
        // red 1, green 0 and blue 0, which is opaque 0xFFFF0000 for alpha 1.
        h = h % 360.0F / 360.0F;
        s /= 100.0F;
        l /= 100.0F;
        float q;
        if (l < 0.5D) {
            q = l * (1.0F + s);
        } else {
            q = l + s - s * l;
        }

        float p = 2.0F * l - q;
        float r = Math.max(0.0F, hueToRgb(p, q, h + 0.33333334F));
        float g = Math.max(0.0F, hueToRgb(p, q, h));
        float b = Math.max(0.0F, hueToRgb(p, q, h - 0.33333334F));
        float rx = Math.min(r, 1.0F);
        float gx = Math.min(g, 1.0F);
        float bx = Math.min(b, 1.0F);
        // Channels are clamped to 0..1 before rounding, so the result is always a valid ARGB int.
        return Color.argb(Math.round(a * 255.0F), Math.round(rx * 255.0F), Math.round(gx * 255.0F), Math.round(bx * 255.0F));
    }

    private static float hueToRgb(float p, float q, float t) {
        // t is wrapped into 0..1 once in each direction, which covers the ±1/3 offsets added to a
        // hue that is already in 0..1.
        if (t < 0.0F) {
            ++t;
        }

        if (t > 1.0F) {
            --t;
        }

        if (6.0F * t < 1.0F) {
            return p + (q - p) * 6.0F * t;
        } else if (2.0F * t < 1.0F) {
            return q;
        } else {
            return 3.0F * t < 2.0F ? p + (q - p) * 6.0F * (0.6666667F - t) : p;
        }
    }

    /**
     * Returns true only for a non-empty string that Color.parseColor accepts; a parse exception is
     * swallowed and gives false.
     */
    public static boolean isValidColor(String curColor) {
        try {
            if (!TextUtils.isEmpty(curColor)) {
                Color.parseColor(curColor);
                return true;
            }
        } catch (Exception e) {
            ;
        }

        return false;
    }

    /**
     * A string that does not parse gives 0, which is fully transparent black, after the stack
     * trace is printed.
     */
    public static int parseColorSafe(String curColor) {
        try {
            return Color.parseColor(curColor);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes into and returns the caller's array as hue in degrees 0..360 and saturation and
     * lightness as percentages. Pure red gives h = (0 − 0) × 60 / 1 + 360, which is 0 after the
     * modulo, with l = 50 and s = 100.
     */
    public static float[] rgbToHsl(int color, float[] hsl) {
        float r = (float)Color.red(color) / 255.0F;
        float g = (float)Color.green(color) / 255.0F;
        float b = (float)Color.blue(color) / 255.0F;
        float min = Math.min(r, Math.min(g, b));
        float max = Math.max(r, Math.max(g, b));
        float h = 0.0F;
        if (max != min) {
            if (max == r) {
                h = (g - b) * 60.0F / (max - min) + 360.0F;
                h %= 360.0F;
            } else if (max == g) {
                h = (b - r) * 60.0F / (max - min) + 120.0F;
            } else if (max == b) {
                h = (r - g) * 60.0F / (max - min) + 240.0F;
            }
        }

        float l = (max + min) / 2.0F;
        float s;
        if (max != min) {
            if (l <= 0.5F) {
                s = (max - min) / (max + min);
            } else {
                s = (max - min) / (2.0F - max - min);
            }
        } else {
            // Grays have equal channels, so hue and saturation are both 0 and only lightness
            // varies.
            s = 0.0F;
        }

        hsl[0] = h;
        hsl[1] = s * 100.0F;
        hsl[2] = l * 100.0F;
        return hsl;
    }

    /**
     * Returns null without a Handler. Message 2 is posted for the neutral button and message 3 on
     * cancel. The explicitAlpha array belongs to the caller and is flipped in place when the title
     * is clicked.
     */
    public static AlertDialog showColorDialog(Activity ctx, String curColor, boolean[] explicitAlpha, float ratio, Handler handler) {
        if (handler == null) {
            return null;
        } else {
            boolean isValidColor = isValidColor(curColor);
            // A valid color is the first list row, so index 0 is checked; otherwise no row is
            // checked (-1) until the user picks one.
            int[] prevItem = new int[]{isValidColor ? 0 : -1};
            final String[] curValue = new String[]{isValidColor ? curColor.toUpperCase() : null};
            IDialogTuningListener tuningListener = createTuningListener(curValue, explicitAlpha, handler);
            DialogInterface.OnClickListener clickListener = createClickListener(prevItem, tuningListener, handler);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.r);

            int checkedItem = prevItem[0];
            builder.setSingleChoiceItems(createColorAdapter(ctx, isValidColor ? curColor : null, curValue), checkedItem, clickListener);
            builder.setNeutralButton("X", clickListener);
            builder.setPositiveButton(explicitAlpha[0] ? R.string.f : R.string.common_k, clickListener);
            builder.setNegativeButton(explicitAlpha[0] ? R.string.common_e : R.string.j, clickListener);
            builder.setCancelable(true);
            builder.setOnCancelListener((dialog) -> {
                handler.obtainMessage(3).sendToTarget();
            });
            AlertDialog dialog = builder.create();
            Utils.overrideButtonClicks(dialog, clickListener, true, true, false);
            setupKeyListener(dialog, tuningListener, true, true);
            dialog.show();
            // The buttons can only be disabled after show(), because getButton returns the
            // dialog's buttons once it has been shown.
            if (prevItem[0] == -1) {
                dialog.getButton(-1).setEnabled(false);
                dialog.getButton(-2).setEnabled(false);
            }

            // toggles between tuning alpha and tuning lightness
            Utils.setTitleListeners(dialog, (v) -> {
                explicitAlpha[0] = !explicitAlpha[0];
                dialog.getButton(-1).setText(explicitAlpha[0] ? R.string.f : R.string.common_k);
                dialog.getButton(-2).setText(explicitAlpha[0] ? R.string.common_e : R.string.j);
            }, null, null);
            Utils.layoutDialog(dialog, Gravity.TOP, 0, 30, -2147483648, Utils.getDialogHeight(dialog, ratio), 255);
            return dialog;
        }
    }

    /**
     * Sorts brightest first using Color.luminance, which needs API 24; on older versions the list
     * keeps its generation order.
     */
    public static void sortByLuminance(List colors) {
        if (Build.VERSION.SDK_INT >= 24) {
            Collections.sort(colors, (o1, o2) -> {
                float l1 = Color.luminance((Integer) o1);
                float l2 = Color.luminance((Integer) o2);
                return l1 == l2 ? 0 : (l1 > l2 ? -1 : 1);
            });
        }
    }

    /**
     * Prints all eight hex digits including alpha, so an opaque color such as rgb(64, 128, 192)
     * becomes #FF4080C0.
     */
    public static String formatColorUpper(int color) {
        return String.format("#%08X", color);
    }

    public static String formatColorLower(int color) {
        return String.format("#%08x", color);
    }
}
