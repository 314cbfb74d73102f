/*
 * Supplies the real-time pages to a pager. It holds the latest phasors, frame values and display
 * options, builds one RealTimePage per position in getItem, and copies its state into each page
 * through updatePage. getCount derives the number of pages from the frame count and the screen
 * size. getItemPosition refreshes existing pages in place or drops those past the new count.
 */
package com.raldanex.pel.realtime;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.raldanex.pel.devices.DistributionSystem;
import com.raldanex.pel.devices.FrameValues;
import com.raldanex.pel.devices.Phasor;

import java.util.Set;

public class RealTimePagerAdapter extends FragmentPagerAdapter {

    private Set<Phasor> mPhasors;
    private FrameValues mFrameValues;
    private RealTimeOptions.FONT mFont;
    private RealTimeOptions.RUN mRun;
    private boolean mIsLargeSizeScreen = false;
    private float mPxInOneDp;

    public RealTimePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPhasor(Set<Phasor> phasor) {
        mPhasors = phasor;
    }

    public void setRealTimeValues(FrameValues frameValues) {
        mFrameValues = frameValues;
    }

    public void setIsLargeScreen(boolean isLargeSizeScreen) {
        mIsLargeSizeScreen = isLargeSizeScreen;
    }

    public void setFont(RealTimeOptions.FONT font) {
        this.mFont = font;
    }

    public void setRun(RealTimeOptions.RUN run){
        mRun = run;
    }

    public RealTimeOptions.FONT getFont() { return mFont; }

    public RealTimeOptions.RUN getRun(){
        return mRun;
    }

    public void setPxInOneDp(float pxInOneDp) {
        mPxInOneDp = pxInOneDp;
    }

    @Override
    public Fragment getItem(int position) {
        RealTimePage realTimePage = new RealTimePage();
        realTimePage.setPage(position);

        updatePage(realTimePage, position);

        return realTimePage;
    }

    @Override
    public int getCount() {
        // Mirrors RealTimePage.updateHasPhasorFrame, so both must treat the same DC systems as
        // having no phasor column. No pages exist until both phasors and frame values are set.
        // Example: 5 frames on an AC system take 6 slots, giving 3 pages at 2 columns or 2 at 4;
        // on a DC system, 5 slots give 3 pages at 2 columns.
        boolean hasPhasorFrame = true;

        if(mPhasors != null && mFrameValues != null) {
            DistributionSystem system = mFrameValues.getSystem();
            if (system == DistributionSystem.DC_2_WIRE
                    || system == DistributionSystem.DC_3_WIRE
                    || system == DistributionSystem.DC_4_WIRE) {
                hasPhasorFrame = false;
            }

            int columns = hasPhasorFrame ? 1 : 0;
            int total = mFrameValues.getFrames().size() + columns;

            int columnsPerPage = mIsLargeSizeScreen ? 4 : 2;
            return (int) Math.ceil(total/(double)columnsPerPage);
        }

        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        if(object instanceof RealTimePage) {
            RealTimePage page = (RealTimePage)object;

            // POSITION_NONE lets the pager remove pages beyond the new count; other pages receive
            // the new state and keep their position through the default result.
            if (page.getPage() >= getCount()) {
                return POSITION_NONE;
            }

            updatePage(page, page.getPage());
        }

        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(View container, int position) {

        return super.instantiateItem(container, position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private void updatePage(RealTimePage realTimePage, int page) {
        // Options are applied before the values because setRealTimeValuesAndUpdateHasPhasorFrame
        // checks the run state to decide whether to accept the snapshot, and then redraws with
        // them. Only page 0 receives phasors.
        realTimePage.setFont(mFont);
        realTimePage.setRun(mRun);
        realTimePage.setIsLargeSizeScreen(mIsLargeSizeScreen);
        realTimePage.setPxInOneDp(mPxInOneDp);
        realTimePage.setRealTimeValuesAndUpdateHasPhasorFrame(mFrameValues);
        if(page == 0) {
            realTimePage.setPhasor(mPhasors);
        }

    }
}
