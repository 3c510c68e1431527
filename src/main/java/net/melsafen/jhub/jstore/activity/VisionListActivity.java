package net.melsafen.jhub.jstore.activity;

import java.util.ArrayList;

import net.melsafen.jhub.adapter.ItemAdapter;
import app.log.LoggerFactory;
/**
 * List screen whose adapter always shows movie cards (row_card_vision), installed in initViews.
 */
public class VisionListActivity extends ListActivity {

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("VisionListActivity");

    public ItemAdapter getAdapterBase() {
        return getListAdapter();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // getListAdapter casts whatever adapter is set here, so this must remain an ItemAdapter.
        ItemAdapter adapter = new ItemAdapter(this, this, sessionManager.getThemeName(), new ArrayList<>(), this);
        adapter.setForcedViewType(440);
        getRecyclerView().setAdapter(adapter);
    }

    public ItemAdapter getListAdapter() {
        return (ItemAdapter) getRecyclerView().getAdapter();
    }

}
