/*
 * Shows an order's pickup code as text and as a QR image. setOrder stores the order JSON, and
 * setData() fills the title, machine, date and dish. It then either shows the code or reports that
 * there is none.
 */
package cn.dt.app.fragment.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码界面: 订单的取餐码(文字和二维码), 在贩售机上扫码取餐
 */
public class OrderQRCodeFragment extends BaseFragment {
	private JSONObject order;

	public void setOrder(JSONObject order) {
		this.order = order;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.order_qrcode, null);
	}

	@Override
	protected void setData() {
		setTitle("取餐码");
		if (order == null) {
			return;
		}
		View view = getView();
		((TextView) view.findViewById(R.id.vmName)).setText(order.getString("node_name") + "#" + order.getString("inner_code"));
		String food_date = order.getString("food_date");
		// A fixed 11:30-22:30 window is appended to the converted date.
		if (!StringUtil.isEmpty(food_date)) {
			((TextView) view.findViewById(R.id.foodDate)).setText(CommonUtil.coverString2Date(food_date, "") + " 11:30-22:30");
		}
		((TextView) view.findViewById(R.id.mdseName)).setText(order.getString("mdse_name"));

		// mergedCode 拼接取餐码，如果不为空则显示
		String codeStr = order.getString("food_code");
		String mergeCodeStr = order.getString("mergedCode");
		if (!StringUtil.isEmpty(mergeCodeStr)) {
			codeStr = mergeCodeStr;
		}
		TextView code = (TextView) view.findViewById(R.id.code);
		ImageView qrImage = (ImageView) view.findViewById(R.id.qrImage);
		// 没有取餐码或已过取餐日期
		if (StringUtil.isEmpty(codeStr) || codeStr.equals("-")
				|| (!StringUtil.isEmpty(food_date) && CommonUtil.commpareDate(food_date, CommonUtil.getTodayFormat()) == -1)) {
			// Shown when the code is empty or "-", or when commpareDate returns -1 for the pickup
			// date against today's formatted date. The QR image is then hidden.
			code.setText("暂无取餐码");
			qrImage.setVisibility(View.GONE);
		} else {
			code.setText("取餐码:" + codeStr);
			// 220 dp is converted to pixels, so the QR image has the same physical size on every
			// screen density.
			qrImage.setImageBitmap(createQRCode(codeStr, CommonUtil.dip2px(getActivity(), 220)));
		}
	}

	/** 生成二维码图片 */
	private Bitmap createQRCode(String content, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
			// The bitmap takes the matrix's own dimensions rather than the requested size.
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixels are laid out row by row: with width 660, the module at x 3, y 2 lands
					// at index 2*660+3 = 1323. Set modules become opaque black, others opaque
					// white.
					pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
				}
			}
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			// On a WriterException, null is returned and setImageBitmap(null) leaves the image
			// empty.
			return null;
		}
	}
}
