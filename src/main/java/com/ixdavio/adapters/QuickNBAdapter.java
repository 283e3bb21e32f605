/*
 * Shows a list of NB records as cards in a RecyclerView, each tinted with the record's bg value
 * and labelled with its nbn text. The adapter keeps a reference to the RecyclerView it serves. A
 * tapped row's view is mapped back to an adapter position through it, and only that record's iid
 * goes to the registered listener. The list is held by reference, not copied.
 */
package com.ixdavio.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdavio.R;
import com.ixdavio.models.NB;

import java.util.List;

public class QuickNBAdapter extends RecyclerView.Adapter{
    public Context mContext;
    public List<NB> mData;
    private OnClickListener mListener;
    public RecyclerView mRecyclerView;

    /**
     * The callback gets only the record's iid string, not the NB itself.
     */
    public interface OnClickListener {
        void onClick(String iid);
    }
    public void setOnClickListener(OnClickListener listener) {
        this.mListener = listener;
    }

    public QuickNBAdapter(Context context, List<NB> _mData,RecyclerView _mRecyclerView) {
        this.mContext = context;
        this.mData = _mData;
        this.mRecyclerView=_mRecyclerView;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.qkipnb,parent,false);
        QnbHolder qnbHolder = new QnbHolder(view);
        return qnbHolder;
    }

    /**
     * bg must be a decimal int string such as the colour int that addN stores (negative for opaque
     * colours). A non-numeric bg makes Integer.parseInt throw during binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((QnbHolder)holder).qnb.setCardBackgroundColor(Integer.parseInt(mData.get(position).bg));
        ((QnbHolder)holder).nbn.setText(mData.get(position).nbn);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class QnbHolder extends RecyclerView.ViewHolder  {
        public TextView nbn;
        public CardView qnb;

        public QnbHolder(View view) {
            super(view);
            nbn=(TextView)view.findViewById(R.id.qknbname);
            qnb=(CardView)view.findViewById(R.id.qnb);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getChildAdapterPosition gives NO_POSITION while an item is being removed or
                    // a layout is pending. Returning early keeps mData.get from being called with
                    // -1.
                    int position =mRecyclerView.getChildAdapterPosition(v);
                    if (position == RecyclerView.NO_POSITION) return;
                    if (mListener != null) {
                        mListener.onClick(mData.get(position).iid);
                    }
                }
            });
        }

    }
}
