/*
 * Configures a title bar made of a left and a right text view, a title text view and four image
 * views, all looked up by id in the view handed to the constructor. Mode_ShowAdd, Mode_ShowBack,
 * Mode_EditData and Mode_ExportData each start with hideAll. Each then shows only the views that
 * mode uses, setting texts and attaching the caller's click listeners, so nothing from an earlier
 * mode stays visible. Listeners attached by an earlier mode stay on views that a later mode only
 * hides.
 */
package az_88363.cloudnest.com.az_88363;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TitleBarMgr {
    TextView leftText;
    TextView titleText;
    TextView righttText;
    ImageView leftImg;
    ImageView rightImg;
    ImageView titleImg1;
    ImageView titleImg2;

    /**
     * The view must contain all seven ids; a missing one leaves its field null and the first mode
     * call then throws a NullPointerException.
     */
    public TitleBarMgr(View view) {
        leftText = view.findViewById(R.id.leftText);
        righttText = view.findViewById(R.id.righttText);
        titleText = view.findViewById(R.id.titleText);
        leftImg = view.findViewById(R.id.leftImg);
        titleImg1 = view.findViewById(R.id.titleImg1);
        titleImg2 = view.findViewById(R.id.titleImg2);
        rightImg = view.findViewById(R.id.rightImg);

    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden views also give up their space in the layout.
     */
    void hideAll() {
        leftText.setVisibility(View.GONE);
        righttText.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        leftImg.setVisibility(View.GONE);
        titleImg1.setVisibility(View.GONE);
        titleImg2.setVisibility(View.GONE);
        rightImg.setVisibility(View.GONE);
    }

    public void Mode_ShowAdd(String title, View.OnClickListener onAddClick) {
        hideAll();
        leftImg.setVisibility(View.VISIBLE);
        leftImg.setImageResource(R.drawable.p4);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
        leftImg.setOnClickListener(onAddClick);
    }


    /**
     * Same arrangement as Mode_ShowAdd; only the drawable, p6 here, and the listener differ.
     */
    public void Mode_ShowBack(String title, View.OnClickListener onBackClick) {
        hideAll();
        leftImg.setVisibility(View.VISIBLE);
        leftImg.setImageResource(R.drawable.p6);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
        leftImg.setOnClickListener(onBackClick);
    }

    public void Mode_EditData(String title, View.OnClickListener onSaveClick, View.OnClickListener onCancelClick) {
        hideAll();
        if (onSaveClick == null) {
            // INVISIBLE keeps the slot's space, so the title stays in the same place whether or
            // not Save is shown.
            leftText.setVisibility(View.INVISIBLE);
        } else {
            leftText.setVisibility(View.VISIBLE);
            leftText.setText("Save");
            leftText.setOnClickListener(onSaveClick);
        }
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
        righttText.setVisibility(View.VISIBLE);
        righttText.setText("Cancel");
        righttText.setOnClickListener(onCancelClick);
    }

    /**
     * onViewClick opens the chart picture from titleImg1, onExportCSVClick is on titleImg2 and
     * onExportPDFClick on rightImg.
     */
    public void Mode_ExportData(View.OnClickListener onDoneClick,
                                View.OnClickListener onViewClick,
                                View.OnClickListener onExportCSVClick,
                                View.OnClickListener onExportPDFClick) {
        hideAll();
        leftText.setVisibility(View.VISIBLE);
        leftText.setText("Done");
        leftText.setOnClickListener(onDoneClick);

        // This class never sets pictures on titleImg1, titleImg2 or rightImg, so they show
        // whatever the layout gives them; titleText stays hidden in this mode.
        titleImg1.setVisibility(View.VISIBLE);
        titleImg1.setOnClickListener(onViewClick);
        titleImg2.setVisibility(View.VISIBLE);
        titleImg2.setOnClickListener(onExportCSVClick);

        rightImg.setVisibility(View.VISIBLE);
        rightImg.setOnClickListener(onExportPDFClick);
    }

    public void Mode_Statistic(View.OnClickListener onDoneClick,
                               View.OnClickListener onViewClick) {
    }
}
