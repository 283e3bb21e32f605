/*
 * Lists NB records as cards that show name, colour and the gn label, and hands the whole tapped
 * record to a click or long-click listener. Data comes in through the constructor. reload swaps
 * the list and redraws every row, and addNB puts one record at the top with an insert animation.
 * Both holder handlers turn the tapped view into a position through the RecyclerView kept by the
 * adapter, and skip rows with no position. Listeners are optional: with none set, a tap does
 * nothing.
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

public class SuperNBAdapter extends RecyclerView.Adapter{
    Context mContext;
    List<NB> mData;
    public RecyclerView mRecyclerView;
    private OnClickListener mListener;
    private OnLongClickListener longClickListener;

    public interface OnLongClickListener {
        void onLongClick(NB nb);
    }

    public void setOnLongClickListener(OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public interface OnClickListener {
        void onClick(NB nb);
    }
    public void setOnClickListener(OnClickListener listener) {
        this.mListener = listener;
    }

    public SuperNBAdapter(Context context, List<NB> _mData,RecyclerView _mRecyclerView) {
        mContext = context;
        mData=_mData;
        this.mRecyclerView=_mRecyclerView;
    }
    /**
     * Only the reference is replaced. Later addNB calls write into this new list, so it must be
     * mutable.
     */
    public void reload(List<NB> _mData){
        mData=_mData;
        notifyDataSetChanged();
    }
    /**
     * Index 0 makes the newest notebook show first. notifyItemInserted(0) shifts the existing rows
     * down by one without rebinding all of them. The list from the constructor or reload must
     * support add, or this throws.
     */
    public void addNB(NB nb){
        mData.add(0,nb);
        notifyItemInserted(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.super_nb_list_item,parent,false);
        SuperNBHolder holder = new SuperNBHolder(view);
        return holder;
    }

    /**
     * Same parsing rule as the quick adapter: bg must parse as an int colour. gn fills the label
     * under the name.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SuperNBHolder)holder).qnb.setCardBackgroundColor(Integer.parseInt(mData.get(position).bg));
        ((SuperNBHolder)holder).nbn.setText(mData.get(position).nbn);
        ((SuperNBHolder)holder).belto.setText(mData.get(position).gn);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class SuperNBHolder extends RecyclerView.ViewHolder {
        public TextView nbn;
        public CardView qnb;
        public TextView belto;
        public SuperNBHolder(View view) {
            super(view);
            nbn=(TextView)view.findViewById(R.id.nblisttext);
            qnb=(CardView)view.findViewById(R.id.nblistcard);
            belto=(TextView)view.findViewById(R.id.nbbelong);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =mRecyclerView.getChildAdapterPosition(v);
                    if (position == RecyclerView.NO_POSITION) return;
                    if (mListener != null) {
                        mListener.onClick(mData.get(position));
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press even when no listener is set or the
                    // position is gone, so no ordinary click follows it.
                    int position =mRecyclerView.getChildAdapterPosition(v);
                    if (position == RecyclerView.NO_POSITION) return true;
                    if (longClickListener != null)
                        longClickListener.onLongClick(mData.get(position));
                    return true;
                }
            });
        }

    }
}
