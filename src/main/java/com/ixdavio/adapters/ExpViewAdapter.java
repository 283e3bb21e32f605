/*
 * Shows a flat list of GP items as three kinds of row, chosen by each item's iid: "-2" is a group
 * header, "-1" is an empty placeholder, and any other value is a clickable child row.
 * getItemViewType turns the iid into a view type, onCreateViewHolder inflates the layout for that
 * type, and onBindViewHolder fills in the text. addSRItem inserts a new item at position 1 and
 * first drops a placeholder that sits there. A tap on a child row looks up its current adapter
 * position and passes that GP to the registered listener.
 */
package com.ixdavio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdavio.R;
import com.ixdavio.models.GP;

import java.util.List;

public class ExpViewAdapter extends RecyclerView.Adapter {
    RecyclerView recyclerView;
    Context mContext;
    public List<GP> mData;

    public void setOnClickListener(OnClickListener cl){
        clickListener = cl;
    }

    /**
     * Stays null until setOnClickListener is called, and child taps are ignored while it is null.
     */
    OnClickListener clickListener;

    public ExpViewAdapter(Context c, List<GP> mdata, RecyclerView _recyclerView){
        mContext = c;
        mData = mdata;
        recyclerView = _recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        int cvT;
        // Switching on a String compares by equals, so iid "-2" gives -2, "-1" gives -1, and any
        // other value, such as "17", gives 0. A null iid throws NullPointerException here.
        switch (mData.get(position).iid){
            case "-2":
                cvT = -2;
                break;
            case "-1":
                cvT = -1;
                break;
            default:
                cvT = 0;
                break;
        }
        return cvT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        switch (viewType){
            case -1:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_empty, parent, false);
                holder = new EmptyHolder(v);
                break;
            case -2:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_list_group, parent, false);
                holder = new ParentHolder(v);
                break;
            default:
                v = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
                holder = new ChildHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the current data. Each cast below only holds because
        // onCreateViewHolder built its holder from this same code.
        switch (getItemViewType(position)){
            case -1:
                break;
            case -2:
                ((ParentHolder) holder).text.setText(mData.get(position).GN);
                break;
            case 0:
                ((ChildHolder) holder).text.setText(mData.get(position).GN);
                ((ChildHolder) holder).iid = mData.get(position).iid;
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void remove(int index){
        mData.remove(index);
        notifyItemRemoved(index);
    }

    public void addSRItem(GP item){
        // Needs at least two items, or get(1) throws IndexOutOfBoundsException. For example,
        // [header, empty] becomes [header], and the insert below then gives [header, item].
        if(mData.get(1).iid.equals("-1")){
            remove(1);
        }
        mData.add(1, item);
        notifyItemInserted(1);
    }

    class ChildHolder extends RecyclerView.ViewHolder {
        TextView text;
        String iid;
        public ChildHolder(View v){
            super(v);
            text = (TextView)v.findViewById(R.id.list_item_text1);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null){
                        // The position is read when the tap happens, so it reflects any inserts or
                        // removes made since the row was bound. It is NO_POSITION while the row is
                        // being removed or its position is still pending.
                        int i = recyclerView.getChildAdapterPosition(v);
                        if (i == RecyclerView.NO_POSITION) return;
                        clickListener.onClickListener(mData.get(i));
                    }
                }
            });
        }
    }
    class EmptyHolder extends RecyclerView.ViewHolder {
        TextView text;
        public EmptyHolder(View v){
            super(v);
            text = (TextView)v.findViewById(R.id.list_item_text1);
        }
    }
    class ParentHolder extends RecyclerView.ViewHolder{
        TextView text;
        public ParentHolder(View v){
            super(v);
            text = (TextView)v.findViewById(R.id.srgxt);
        }
    }

    public interface OnClickListener{
        void onClickListener(GP data);
    }
}
