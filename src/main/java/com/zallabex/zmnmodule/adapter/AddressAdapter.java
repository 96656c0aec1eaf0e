package com.zallabex.zmnmodule.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.AddressBean;
import com.zallabex.zmnmodule.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录列表：姓名、部门职务、电话；点击人员拨打其电话（没有拨打电话权限时先申请权限）
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressHolder> {
    private static final int CALL_PERMISSION_REQUEST_CODE = 1011;
    private final Context context;
    private final List<AddressBean> data = new ArrayList<AddressBean>();

    public AddressAdapter(Context context) {
        this.context = context;
    }

    public int getDataCount() {
        return data.size();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void addData(List<AddressBean> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public AddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddressHolder(LayoutInflater.from(context).inflate(R.layout.item_address, parent, false));
    }

    @Override
    public void onBindViewHolder(AddressHolder holder, int position) {
        AddressBean bean = data.get(position);
        holder.nameView.setText(bean.getName());
        String department = bean.getDepartment() == null ? "" : bean.getDepartment();
        String duty = bean.getPosition() == null ? "" : bean.getPosition();
        holder.departmentView.setText(department + " " + duty);
        holder.phoneView.setText(bean.getPhone());
        holder.itemView.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST_CODE);
                return;
            }
            PhoneUtils.callNumber(context, bean.getPhone());
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class AddressHolder extends RecyclerView.ViewHolder {
        TextView nameView, departmentView, phoneView;

        AddressHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_address_name);
            departmentView = itemView.findViewById(R.id.tv_address_department);
            phoneView = itemView.findViewById(R.id.tv_address_phone);
        }
    }
}
