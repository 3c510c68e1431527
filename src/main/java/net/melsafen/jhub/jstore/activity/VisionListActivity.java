package net.melsafen.jhub.jstore.activity;

import java.util.ArrayList;

import net.melsafen.jhub.jstore.adapter.BaseListAdapter;
import net.melsafen.jhub.jstore.adapter.VisionAdapter;
import app.log.LoggerFactory;
/**
 * List screen whose adapter is always a VisionAdapter, installed in initViews.
 */
public class VisionListActivity extends ListActivity {

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("VisionListActivity");

    @Override
    public BaseListAdapter getAdapterBase() {
        return getListAdapter();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // getListAdapter casts whatever adapter is set here, so this must remain a VisionAdapter.
        getRecyclerView().setAdapter(new VisionAdapter(AdapterSettings.getDefault(), new ArrayList<>(), this));
    }

    public VisionAdapter getListAdapter() {
        return (VisionAdapter) getRecyclerView().getAdapter();
    }

}
