/*
 * Renders one page of a paged real-time display as a Fragment. On page 0, the first column slot
 * can hold a phasor diagram with a distribution-system title, and every page fills its remaining
 * slots with measurement columns taken from a FrameValues snapshot. The owner pushes settings and
 * data through the setters. Then onCreateView or onConfigurationChanged builds the layout through
 * updateView, which calls updatePhasor and updateFrameValues. While the run state is PAUSE and a
 * snapshot is already held, new data is ignored, so the page stays frozen.
 */
package com.raldanex.pel.realtime;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.DistributionSystem;
import com.raldanex.pel.devices.FrameValues;
import com.raldanex.pel.devices.Phasor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RealTimePage extends Fragment{
    /**
     * Last view built by updateView, which setRealTimeValuesAndUpdateHasPhasorFrame refreshes in
     * place; it is null until a view exists.
     */
    private ViewGroup mView;

    private int mPageIndex = 0;

    private boolean mIsLargeSizeScreen;
    private RealTimeOptions.FONT mFont;
    private RealTimeOptions.RUN mRun;
    private Set<Phasor> mPhasor;

    private FrameValues mFrameValues;
    /**
     * Starts true and becomes false only for DC distribution systems; it decides whether page 0
     * gives its first slot to the phasor diagram.
     */
    private boolean mHasPhasorFrame = true;

    PhasorSurfaceView mPhasorSurfaceView;
    private TextView mDistributionTitle;

    /**
     * Kept from onCreateView because updateView inflates against it again on configuration
     * changes.
     */
    private ViewGroup viewContainer;
    private float mPxInOneDp;

    public void setPage(int page) {
        this.mPageIndex = page;
    }

    public int getPage() {
        return mPageIndex;
    }

    public void setIsLargeSizeScreen(boolean isLargeSizeScreen){
        mIsLargeSizeScreen = isLargeSizeScreen;
    }

    public void setFont(RealTimeOptions.FONT font){
        mFont = font;
    }

    public void setRun(RealTimeOptions.RUN run){
        mRun = run;
    }

    public void setPxInOneDp(float pxInOneDp) {
        mPxInOneDp = pxInOneDp;
    }

    public void setPhasor(Set<Phasor> phasor) {
        // While paused, the held set is kept, so the diagram keeps showing its snapshot; the first
        // set is always accepted because there is nothing to freeze yet.
        if(mPhasor == null || mRun == RealTimeOptions.RUN.START) {
            mPhasor = phasor;
        }
        if(mPhasorSurfaceView != null) {
            mPhasorSurfaceView.getPhasorFrame().setPhasor(mPhasor);
        }

        // The flag is refreshed before redrawing because updatePhasor skips all drawing when there
        // is no phasor frame.
        updateHasPhasorFrame();
        updatePhasor();
    }

    public void setRealTimeValuesAndUpdateHasPhasorFrame(FrameValues frameValues) {
        // Same freeze rule as setPhasor: while paused, only the first snapshot is stored.
        if(mFrameValues == null || mRun == RealTimeOptions.RUN.START) {
            mFrameValues = frameValues;
        }

        // update has phasor frame
        updateHasPhasorFrame();

        // update real time values
        if(mView != null)
            updateFrameValues(mView);
    }

    /**
     * With no frame values yet, the flag keeps its last value, which is true at first.
     */
    public void updateHasPhasorFrame(){
        if(mFrameValues != null) {
            DistributionSystem system = mFrameValues.getSystem();
            if (system == DistributionSystem.DC_2_WIRE
                    || system == DistributionSystem.DC_3_WIRE
                    || system == DistributionSystem.DC_4_WIRE) {
                mHasPhasorFrame = false;
            } else {
                mHasPhasorFrame = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.viewContainer = container;

        return updateView();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        ViewGroup view = updateView();

        // getView is the root returned earlier by onCreateView; its children are cleared and the
        // freshly built layout is placed inside it.
        ViewGroup root = (ViewGroup) getView();
        root.removeAllViews();
        root.addView(view);
    }

    /**
     * Page 0 gets a new PhasorSurfaceView, and any held phasor set is applied again so the diagram
     * survives a rebuild. updateFrameValues reads mFrameValues without a null check, so the data
     * must be set before this runs, as the pager does in getItem.
     */
    private ViewGroup updateView() {
        ViewGroup view;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(mPageIndex == 0) {
            // Inflate the layout for page order zero.
            view = (ViewGroup) inflater.inflate(R.layout.real_time_phasor_page, viewContainer, false);

            LinearLayout phasorWrapper = view.findViewById(R.id.view_phasor_frame);

            mPhasorSurfaceView = new PhasorSurfaceView.Builder(getActivity())
                    .setPxInOneDp(mPxInOneDp)
                    .build();
            phasorWrapper.addView(mPhasorSurfaceView);

            if (mPhasor != null && !mPhasor.isEmpty()) {
                mPhasorSurfaceView.getPhasorFrame().setPhasor(mPhasor);
            }

            mDistributionTitle = view.findViewById(R.id.distribution_system_title);
        } else {
            view = (ViewGroup) inflater.inflate(R.layout.real_time_page, viewContainer, false);
        }

        updatePhasor();

        updateFrameValues(view);

        mView = view;
        return view;
    }

    public void updatePhasor() {
        // The surface view and the title exist only in page 0's layout, which is why drawing is
        // limited to that page.
        if(mPageIndex == 0 && mHasPhasorFrame) {
            if (mPhasorSurfaceView != null) {

                // Canvas bounds and strokes are recomputed from the current phasor set before the
                // surface view updates its drawing thread.
                mPhasorSurfaceView.getPhasorFrame().calculateMaxCanvasAndUpdateStrokes();

                mPhasorSurfaceView.updateThread();

                if (mFont == RealTimeOptions.FONT.NORMAL) {
                    mDistributionTitle.setTextAppearance(getActivity(), R.style.AppTheme_Text);
                } else if (mFont == RealTimeOptions.FONT.HIGH) {
                    mDistributionTitle.setTextAppearance(getActivity(), R.style.AppTheme_Text_Large);
                }
            }
        }
    }

    public void updateFrameValues(ViewGroup view){
        // With a phasor frame on page 0, the pause marker follows the distribution title;
        // otherwise it goes in the third column of the first row further down.
        if(mPageIndex == 0 && mHasPhasorFrame) {

            int resourceId = mFrameValues.getSystem().getResourceId();
            String title = getString(resourceId);
            if (mRun == RealTimeOptions.RUN.PAUSE)
                title = title + " \u23F8";
            mDistributionTitle.setText(title);

            if (mFont == RealTimeOptions.FONT.NORMAL) {
                mDistributionTitle.setTextAppearance(getActivity(), R.style.AppTheme_Text);
            } else if (mFont == RealTimeOptions.FONT.HIGH) {
                mDistributionTitle.setTextAppearance(getActivity(), R.style.AppTheme_Text_Large);
            }
        }

        // Example with 2 columns and a phasor frame: page 0 shows frame 0 beside the diagram
        // (start 0, end 1), and page 1 shows frames 1 and 2 (start 1, end 3). With 4 columns, the
        // pages cover frames 0 to 2, then 3 to 6. Without a phasor frame, page n covers n*columns
        // up to (n+1)*columns.
        int columns = 2;
        if(mIsLargeSizeScreen){
            columns = 4;
        }

        // The number of columns per page (based on if there is a phasor frame)
        int total = columns - ((mPageIndex == 0 && mHasPhasorFrame) ? 1 : 0);

        // The starting position of columns (based on if there is a phasor frame)
        int start = (mPageIndex * columns) - ((mPageIndex != 0 && mHasPhasorFrame) ? 1 : 0);

        // The ending position of columns (based on if there is a phasor frame)
        int end = ((mPageIndex + 1) * columns) - (mHasPhasorFrame ? 1 : 0);

        // Only the end is clamped to the frame count, so the last page can hold fewer frames than
        // it has slots.
        if(end > mFrameValues.getFrames().size()){
            end = mFrameValues.getFrames().size();
        }

        List<FrameValues.Frame> frames = mFrameValues.getFrames().subList(start, end);

        // Find the table layouts for the frames.
        TableLayout frame1 = view.findViewById(R.id.frame_1);
        TableLayout frame2 = view.findViewById(R.id.frame_2);
        TableLayout frame3 = view.findViewById(R.id.frame_3);
        TableLayout frame4 = view.findViewById(R.id.frame_4);

        // Slots are indexed by column position; with a phasor frame on page 0, slot 0 sits above
        // the diagram and the frames start at slot 1.
        List<TableLayout> frames4Col = new ArrayList<>();
        frames4Col.add(frame1);
        frames4Col.add(frame2);
        frames4Col.add(frame3);
        frames4Col.add(frame4);

        // Used for getting the correct indexes for columns.
        int first = 0;
        if(mPageIndex == 0 && mHasPhasorFrame){
            first++;
        }

        // Visible
        for(int i = first; i < frames.size() + first; i++){
            frames4Col.get(i).setVisibility(View.VISIBLE);
        }

        // Invisible
        if(frames.size() + first < total){
            for(int i = total - 1 + first; i > frames.size() - 1 + first; i--){
                frames4Col.get(i).setVisibility(View.INVISIBLE);
            }

        }

        LinearLayout viewPhasorWrapper = view.findViewById(R.id.view_phasor_wrapper);
        // First set the visibility of the phasor column
        if(mPageIndex == 0 && mHasPhasorFrame){
            viewPhasorWrapper.setVisibility(View.VISIBLE);
            // Make frame above the phasor invisible
            frames4Col.get(0).setVisibility(View.INVISIBLE);
        } else if(mPageIndex == 0){
            viewPhasorWrapper.setVisibility(View.INVISIBLE);
            frames4Col.get(0).setVisibility(View.VISIBLE);
        }

        // Then set the real time values in each column
        for(int i = first; i < frames.size() + first; i++) {
            FrameValues.Frame frame = frames.get(i - first);

            List<FrameValues.Row> rows = frame.getRows();
            List<TableRow> rows4Col = new ArrayList<>();

            // Get the table rows of the current frame
            TableRow row1 = frames4Col.get(i).findViewById(R.id.row_1);
            TableRow row2 = frames4Col.get(i).findViewById(R.id.row_2);
            TableRow row3 = frames4Col.get(i).findViewById(R.id.row_3);
            TableRow row4 = frames4Col.get(i).findViewById(R.id.row_4);
            rows4Col.add(row1);
            rows4Col.add(row2);
            rows4Col.add(row3);
            rows4Col.add(row4);

            // For each row
            for (int j = 0; j < rows.size(); j++) {
                TextView col1 = rows4Col.get(j).findViewById(R.id.col1);
                TextView col2 = rows4Col.get(j).findViewById(R.id.col2);
                TextView col3 = rows4Col.get(j).findViewById(R.id.col3);

                col1.setText(rows.get(j).getLabel(), TextView.BufferType.SPANNABLE);
                col2.setText(rows.get(j).getFormattedValue(), TextView.BufferType.SPANNABLE);

                // Pause marker on the first row of the first column, on every page without the
                // distribution title.
                if((mPageIndex > 0 || !mHasPhasorFrame) && mRun == RealTimeOptions.RUN.PAUSE && j == 0 && i == first) {
                    col3.setText(translateExtra(rows.get(j).getExtraData())+ " \u23F8", TextView.BufferType.SPANNABLE);
                }else{
                    col3.setText(translateExtra(rows.get(j).getExtraData()), TextView.BufferType.SPANNABLE);
                }

                if (mFont == RealTimeOptions.FONT.NORMAL) {
                    col1.setTextAppearance(getActivity(), R.style.AppTheme_Text);
                    col2.setTextAppearance(getActivity(), R.style.AppTheme_Text);
                    col3.setTextAppearance(getActivity(), R.style.AppTheme_Text);
                } else if (mFont == RealTimeOptions.FONT.HIGH) {
                    col1.setTextAppearance(getActivity(), R.style.AppTheme_Text_Large);
                    col2.setTextAppearance(getActivity(), R.style.AppTheme_Text_Large);
                    col3.setTextAppearance(getActivity(), R.style.AppTheme_Text_Large);
                }
            }

            // Set rows visible
            for(int j = 0; j < rows.size(); j++){
                rows4Col.get(j).setVisibility(View.VISIBLE);
            }

            // Set rows invisible
            for(int j = rows4Col.size() - 1; j > rows.size() - 1; j--){
                rows4Col.get(j).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps the known English extra labels to localized strings. For "Quadrant 2", only the word is
     * translated and the second space-separated token is appended, giving the localized word plus
     * " 2". Any other value is returned unchanged.
     */
    private String translateExtra(String extra){
        if("Source".equals(extra)){
            return getString(R.string.source);
        } else if("Load".equals(extra)){
            return getString(R.string.load);
        } else if(extra.startsWith("Quadrant")){
            String[] quadrants = extra.split(" ");
            String translated = getString(R.string.quadrant);
            return translated + " " + quadrants[1];
        }
        return extra;
    }
}
