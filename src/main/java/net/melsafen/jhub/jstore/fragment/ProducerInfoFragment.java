/*
 * Shows a producer's short description and full description, each in its own section that is
 * hidden when its text is null or empty. The SonProducer travels in the arguments as a
 * Serializable under "sonProducer". It is read back in onCreateView and then used in
 * onViewCreated.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonProducer;

@TrackedName("ProducerInfo")
public class ProducerInfoFragment extends BaseFragment {

    private SonProducer producer;

    public static ProducerInfoFragment newInstance(int pos, SonProducer sonProducer) {
        ProducerInfoFragment tabFragment = new ProducerInfoFragment();
        Bundle bundle = BaseFragment.createArguments(pos);
        bundle.putSerializable("sonProducer", sonProducer);
        tabFragment.setArguments(bundle);
        return tabFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.producer_info_fragment, container, false);
        // Read here so that onViewCreated, which runs after onCreateView returns, finds it set;
        // arguments without "sonProducer" leave it null.
        producer = (SonProducer) getArguments().getSerializable("sonProducer");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView short_description = (TextView) view.findViewById(R.id.textShortDescription);
        TextView description = (TextView) view.findViewById(R.id.textDescription);

        // TextUtils.isEmpty treats null and "" alike, so either one hides the section; otherwise
        // the text is set and the section is made visible.
        if (TextUtils.isEmpty(producer.getShortDesc())) {
            view.findViewById(R.id.linShortDescription).setVisibility(View.GONE);
        } else {
            short_description.setText(producer.getShortDesc());
            view.findViewById(R.id.linShortDescription).setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(producer.getDescription())) {
            view.findViewById(R.id.linDescription).setVisibility(View.GONE);
        } else {
            description.setText(producer.getDescription());
            view.findViewById(R.id.linDescription).setVisibility(View.VISIBLE);
        }
    }
}
