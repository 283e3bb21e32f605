/*
 * Shows NB items as cards, each tinted with the colour parsed from its bg string and labelled with
 * its nbn text. The list can be swapped out whole with reload or extended with addNB, which puts
 * the new item at the top. A tap on a card looks up its current position and reports that NB to
 * the listener, if one is set.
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

public class GroupNBListAdapter extends RecyclerView.Adapter {
    public List<NB> mData;
    public Context mContext;
    public RecyclerView mRecyclerView;
    private OnClickListener mListener;

    public void setOnClickListener(OnClickListener listener){mListener = listener;}
    public interface OnClickListener{
        void onClick(NB nb);
    }

    public GroupNBListAdapter(Context context, List<NB> _mData, RecyclerView _mRecycleView){
        mContext = context;
        mData = _mData;
        mRecyclerView = _mRecycleView;
    }

    public void reload(List<NB> _mData){
        // The new list replaces the old reference rather than being copied into it.
        // notifyDataSetChanged redraws every row because no change is tracked per item.
        mData = _mData;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.nblistitem, parent, false);
        QnbHolder holder = new QnbHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((QnbHolder)holder).qnb.setCardBackgroundColor(Integer.parseInt(mData.get(position).bg));
        ((QnbHolder)holder).nbn.setText(mData.get(position).nbn);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void addNB(NB nb){
        // Inserting at index 0 moves every existing card down by one position.
        mData.add(0, nb);
        notifyItemInserted(0);
    }

    public class QnbHolder extends RecyclerView.ViewHolder{
        public CardView qnb;
        public TextView nbn;
        public QnbHolder(View view){
            super(view);
            nbn = (TextView) view.findViewById(R.id.nblisttext);
            qnb = (CardView) view.findViewById(R.id.nblistcard);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is resolved when the tap happens, and taps that land during
                    // removal or layout are dropped.
                    int i = mRecyclerView.getChildAdapterPosition(v);
                    if (i == RecyclerView.NO_POSITION) return;
                    if(mListener != null) {
                        mListener.onClick(mData.get(i));
                    }
                }
            });
        }
    }
}
