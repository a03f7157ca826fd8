/*
 * Applies the SDK's configured primary color, background image and logo resources to views and
 * windows. Colors are resolved from a resource id through ContextCompat, using the view's own
 * context. Each setter catches any exception and prints its stack trace, so a missing resource or
 * a null view leaves the view unchanged instead of throwing. getPrimaryColor has no such guard and
 * lets resource errors reach its caller.
 */
package in.raltevik.payment.sdk.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.raltevik.payment.sdk.RaltevikPaymentConstants;

public class ThemeUtils {
    /**
     * Overloads are picked by static type: a TextView passed here gets its text colored, but the
     * same TextView typed as View gets the View overload and a colored background.
     */
    public static void setPrimaryColor(TextView textView){
        try {
            textView.setTextColor(getPrimaryColor(textView.getContext()));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void setPrimaryColor(View view){
        try {
            view.setBackgroundColor(getPrimaryColor(view.getContext()));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * setBackgroundColor replaces the button's background drawable with a flat color.
     */
    public static void setPrimaryBtnColor(Button button){
        try {
            button.setBackgroundColor(getPrimaryColor(button.getContext()));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * ImageView.setColorFilter(int) tints with SRC_ATOP mode, so the icon's shape is kept and its
     * pixels take the primary color.
     */
    public static void setIconColor(ImageView imageView){
        try {
            imageView.setColorFilter(getPrimaryColor(imageView.getContext()));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void setToolBar(Toolbar toolbar){
        try {
            toolbar.setBackgroundColor(getPrimaryColor(toolbar.getContext()));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the indeterminate drawable is tinted, and MULTIPLY mode blends the color with the
     * drawable's own colors rather than replacing them.
     */
    public  static void setPrimaryColor(ProgressBar progressBar){
        try {
            progressBar.getIndeterminateDrawable().setColorFilter(getPrimaryColor(progressBar.getContext()), PorterDuff.Mode.MULTIPLY);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public  static int getPrimaryColor(Context context){
        return ContextCompat.getColor(context,RaltevikPaymentConstants.getInstance().getPrimaryColorRes());
    }

    /**
     * The FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag is needed before setStatusBarColor has any
     * visible effect.
     */
    public static void setStatusBar(Context context,Window window){
        try {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context,RaltevikPaymentConstants.getInstance().getPrimaryColorRes()));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces any existing background with the configured image resource.
     */
    public static void setBackground(View view){
        try {
            view.setBackgroundResource(RaltevikPaymentConstants.getInstance().getBackgroundImageRes());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * ColorStateList.valueOf gives the same color for every state, such as pressed or disabled.
     */
    public static void setFloatActionBackgroundTint(FloatingActionButton floatingActionButton){
        try {
            floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getPrimaryColor(floatingActionButton.getContext())));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void setLogo(ImageView logo){
        try {
            logo.setImageResource(RaltevikPaymentConstants.getInstance().getLogoImageRes());
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
