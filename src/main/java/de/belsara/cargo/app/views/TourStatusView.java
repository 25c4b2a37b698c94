/*
 * Compound view that shows a tour's current step, a next-step button and the time of the last
 * status entry. The constructors resolve the app and two button tint colors and inflate the layout
 * once; setTour then calls the private bind(Tour) to set icon, tint and texts, while the public
 * bind(TourStatusLog) fills only the time. setProgress toggles the spinner and the button
 * together, and setNextStepListener wires the button.
 */
package de.belsara.cargo.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import de.belsara.cargo.app.R;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStatusLog;
import de.belsara.common_libs.models.TourStep;
import de.belsara.common_libs.util.Formatters;

public class TourStatusView extends FrameLayout {
    private CargoApplication cargoApplication;
    private TextView actionView;
    private MaterialButton nextStepButton;
    private TextView descriptionView;
    private ProgressBar progressBar;
    private TextView statusTimeView;
    private TextView freeTourView;
    private Tour tour;
    private ColorStateList colorNextStep;
    private ColorStateList colorFinish;

    public TourStatusView(Context context) {
        this(context, null);
    }

    public TourStatusView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TourStatusView(Context context, AttributeSet attributeSet, int defStyle) {
        this(context, attributeSet, defStyle, 0);

    }

    /**
     * Every shorter constructor ends here with zero defaults; tint colors are resolved once so
     * bind(Tour) can reuse them on each call.
     */
    public TourStatusView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        cargoApplication = (CargoApplication) context.getApplicationContext();
        colorNextStep = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.tour_next_step));
        colorFinish = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.tour_finish));
        initView();
    }

    private void initView(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attachToRoot true adds the layout's children directly to this
        // FrameLayout, so the findViewById calls below search within it.
        View mainView = inflater.inflate(R.layout.view_tour_status, this, true);

        actionView = mainView.findViewById(R.id.tv_action);
        nextStepButton = mainView.findViewById(R.id.mb_next_step);
        descriptionView = mainView.findViewById(R.id.tv_description);
        progressBar = mainView.findViewById(R.id.pb_progress);
        statusTimeView = mainView.findViewById(R.id.tv_status_time);
        freeTourView = mainView.findViewById(R.id.tv_free_tour);
    }

    /**
     * The tour is stored even when null, but bind then returns early and the previous texts and
     * icons stay visible.
     */
    public void setTour(Tour tour){
        this.tour = tour;
        bind(tour);
    }

    public void setNextStepListener(OnClickListener listener){
        nextStepButton.setOnClickListener(listener);
    }

    /**
     * Disabling the button while loading blocks repeated next-step taps until the caller clears
     * the flag.
     */
    public void setProgress(boolean isLoading){
        progressBar.setVisibility(isLoading ? VISIBLE : GONE);
        nextStepButton.setEnabled(!isLoading);
    }

    private void bind(Tour tour){
        if(tour == null){
            return;
        }

        TourStep currentTourStep = tour.getCurrentTourStep();

        // A null free flag counts as free, so only an explicit false takes the step-by-step
        // branch.
        if(Boolean.FALSE.equals(tour.getFree())){ // Only if isFree is not null and false
            TourStep nextTourStep = tour.getNextStep();

            freeTourView.setVisibility(GONE);

            // With no next step the button shows a stop icon in the finish color; otherwise a play
            // icon in the next-step color.
            if(nextTourStep == null){
                nextStepButton.setIconTint(colorFinish);
                nextStepButton.setIconResource(R.drawable.ic_stop_24px);
            }else {
                nextStepButton.setIconTint(colorNextStep);
                nextStepButton.setIconResource(R.drawable.ic_play_arrow_24px);
            }
        }else{
            freeTourView.setVisibility(VISIBLE);
            nextStepButton.setIconTint(colorNextStep);
            nextStepButton.setIconResource(R.drawable.ic_list_24px);
        }

        // Without a current step the tour is treated as not yet started: the action reads "Start"
        // and the description is cleared.
        if(currentTourStep != null){
            actionView.setText(currentTourStep.getAction());
            descriptionView.setText(currentTourStep.getDescription());
        }else{
            actionView.setText("Start");
            descriptionView.setText("");
        }

    }

    /**
     * Independent of setTour; a null status clears the time text, otherwise the timestamp shows as
     * day.month hour:minute, for example "05.03 14:07".
     */
    public void bind(TourStatusLog status){
        if(status == null){
            statusTimeView.setText("");
            return;
        }

        statusTimeView.setText(Formatters.format(status.getTimestamp(), "dd.MM HH:mm"));
    }
}
