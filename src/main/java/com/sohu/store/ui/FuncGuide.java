/*
 * Hands out guide strings from Constants.FUNC_GUIDE_ARRAY in shuffled order, so each appears once
 * per round before the order is reshuffled. The order and position are static, so every caller
 * shares one sequence. show puts the next string into a frame's text view and reveals the frame.
 */
package com.sohu.store.ui;

import android.view.View;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;

import java.util.Random;

public class FuncGuide {

	// 随机函数名数组
	private static int[] mRandArray = new int[Constants.FUNC_GUIDE_NUM];

	private static int mRandNum = 0;

	// 随机返回下一条函数名
	public static String getRandString() {
		// Reshuffles on the first call or after the last index is used; with 3 entries, calls 1 to
		// 3 return the permuted indices 0 to 2, and call 4 reshuffles.
		if (mRandNum == 0 || mRandNum >= Constants.FUNC_GUIDE_NUM) {
			randoms();
			mRandNum = 0;
		}
		return Constants.FUNC_GUIDE_ARRAY[mRandArray[mRandNum++]];
	}

	// 随机数生成器
	public static void randoms() {
		Random r = new Random();
		int[] send = new int[Constants.FUNC_GUIDE_NUM];
		// 原始数据数组
		int len = send.length; // 长度
		for (int i = 0; i < Constants.FUNC_GUIDE_NUM; i++) {
			// 向原始数据中插入0到13的数
			send[i] = i;
		}
		for (int i = 0; i < Constants.FUNC_GUIDE_NUM; i++) {
			// Picks from the first len unused slots, then swaps the pick to the end and shrinks
			// len. Every index is taken exactly once.
			int temp1 = r.nextInt(len);
			// 在原始值中随机取一值
			mRandArray[i] = send[temp1]; // 将此值作为收取值的最后一个数组成员
			int temp2 = send[temp1];
			// 交换原始值中被收取值的位置
			send[temp1] = send[len - 1];
			send[len - 1] = temp2;
			len--; // 原始值数组的长度在原始基础上-1，下一次在剩余的值中随机取一值
		}
	}

	public static void show(View frame_view) {
		if (frame_view != null) {
			TextView dec = (TextView) frame_view.findViewById(R.id.func_guide_dec);
			if (dec != null) {
				dec.setText(FuncGuide.getRandString());
			}
			// The frame is shown even when it has no guide text view.
			frame_view.setVisibility(View.VISIBLE);
		}
	}

	public static void hide(View frame_view) {
		if (frame_view != null) {
			frame_view.setVisibility(View.GONE);
		}
	}
}
