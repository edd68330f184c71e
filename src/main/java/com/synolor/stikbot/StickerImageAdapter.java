/*
 * Supplies an adapter view with 185 sticker images from the app's drawables, each drawn in a 160
 * by 160 pixel ImageView. Two parallel arrays drive it: getView draws the drawable ids in
 * imageIds, and getItem returns the matching strings in imageNames, paired by index. getCount
 * reads only imageIds, so both arrays must keep the same length and order. The context given to
 * the constructor is kept only to build those ImageViews, and every item reports the same id, so
 * callers identify a sticker by its position.
 */
package com.synolor.stikbot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class StickerImageAdapter extends BaseAdapter {
    /**
     * Set once by the constructor and used as the context of every ImageView that getView creates.
     */
    private Context context;

    /**
     * Index order is display order. The 27 named accessory drawables, balloons through tie2, take
     * positions 0 to 26, and clipart_new_1 to clipart_new_158 take positions 27 to 184. Each
     * drawable name is the imageNames string at the same index plus an "_o" ending; for example,
     * R.drawable.clipart_new_1_o at index 27 pairs with "clipart_new_1". A new sticker needs a
     * drawable resource plus an entry at the same index in both arrays.
     */
    public Integer[] imageIds = {
            R.drawable.img_balloon1_o, R.drawable.img_balloon2_o, R.drawable.img_balloon3_o,
            R.drawable.img_balloon3_2_o, R.drawable.img_balloon4_o, R.drawable.img_balloon4_2_o,
            R.drawable.img_cap_o, R.drawable.img_crown_o, R.drawable.img_eye_o,
            R.drawable.img_eyeglass1_o, R.drawable.img_eyeglass2_o, R.drawable.img_eyeglass3_o,
            R.drawable.img_hat1_o, R.drawable.img_hat2_o, R.drawable.img_hat3_o,
            R.drawable.img_hat4_o, R.drawable.img_hat5_o, R.drawable.img_hat6_o,
            R.drawable.img_heart_o, R.drawable.img_mustache1_o, R.drawable.img_mustache2_o,
            R.drawable.img_ribbon_black_o, R.drawable.img_ribbon_blackdots_o,
            R.drawable.img_scarf1_o, R.drawable.img_scarf2_o, R.drawable.img_tie1_o,
            R.drawable.img_tie2_o,
            R.drawable.clipart_new_1_o, R.drawable.clipart_new_2_o, R.drawable.clipart_new_3_o,
            R.drawable.clipart_new_4_o, R.drawable.clipart_new_5_o, R.drawable.clipart_new_6_o,
            R.drawable.clipart_new_7_o, R.drawable.clipart_new_8_o, R.drawable.clipart_new_9_o,
            R.drawable.clipart_new_10_o, R.drawable.clipart_new_11_o, R.drawable.clipart_new_12_o,
            R.drawable.clipart_new_13_o, R.drawable.clipart_new_14_o, R.drawable.clipart_new_15_o,
            R.drawable.clipart_new_16_o, R.drawable.clipart_new_17_o, R.drawable.clipart_new_18_o,
            R.drawable.clipart_new_19_o, R.drawable.clipart_new_20_o, R.drawable.clipart_new_21_o,
            R.drawable.clipart_new_22_o, R.drawable.clipart_new_23_o, R.drawable.clipart_new_24_o,
            R.drawable.clipart_new_25_o, R.drawable.clipart_new_26_o, R.drawable.clipart_new_27_o,
            R.drawable.clipart_new_28_o, R.drawable.clipart_new_29_o, R.drawable.clipart_new_30_o,
            R.drawable.clipart_new_31_o, R.drawable.clipart_new_32_o, R.drawable.clipart_new_33_o,
            R.drawable.clipart_new_34_o, R.drawable.clipart_new_35_o, R.drawable.clipart_new_36_o,
            R.drawable.clipart_new_37_o, R.drawable.clipart_new_38_o, R.drawable.clipart_new_39_o,
            R.drawable.clipart_new_40_o, R.drawable.clipart_new_41_o, R.drawable.clipart_new_42_o,
            R.drawable.clipart_new_43_o, R.drawable.clipart_new_44_o, R.drawable.clipart_new_45_o,
            R.drawable.clipart_new_46_o, R.drawable.clipart_new_47_o, R.drawable.clipart_new_48_o,
            R.drawable.clipart_new_49_o, R.drawable.clipart_new_50_o, R.drawable.clipart_new_51_o,
            R.drawable.clipart_new_52_o, R.drawable.clipart_new_53_o, R.drawable.clipart_new_54_o,
            R.drawable.clipart_new_55_o, R.drawable.clipart_new_56_o, R.drawable.clipart_new_57_o,
            R.drawable.clipart_new_58_o, R.drawable.clipart_new_59_o, R.drawable.clipart_new_60_o,
            R.drawable.clipart_new_61_o, R.drawable.clipart_new_62_o, R.drawable.clipart_new_63_o,
            R.drawable.clipart_new_64_o, R.drawable.clipart_new_65_o, R.drawable.clipart_new_66_o,
            R.drawable.clipart_new_67_o, R.drawable.clipart_new_68_o, R.drawable.clipart_new_69_o,
            R.drawable.clipart_new_70_o, R.drawable.clipart_new_71_o, R.drawable.clipart_new_72_o,
            R.drawable.clipart_new_73_o, R.drawable.clipart_new_74_o, R.drawable.clipart_new_75_o,
            R.drawable.clipart_new_76_o, R.drawable.clipart_new_77_o, R.drawable.clipart_new_78_o,
            R.drawable.clipart_new_79_o, R.drawable.clipart_new_80_o, R.drawable.clipart_new_81_o,
            R.drawable.clipart_new_82_o, R.drawable.clipart_new_83_o, R.drawable.clipart_new_84_o,
            R.drawable.clipart_new_85_o, R.drawable.clipart_new_86_o, R.drawable.clipart_new_87_o,
            R.drawable.clipart_new_88_o, R.drawable.clipart_new_89_o, R.drawable.clipart_new_90_o,
            R.drawable.clipart_new_91_o, R.drawable.clipart_new_92_o, R.drawable.clipart_new_93_o,
            R.drawable.clipart_new_94_o, R.drawable.clipart_new_95_o, R.drawable.clipart_new_96_o,
            R.drawable.clipart_new_97_o, R.drawable.clipart_new_98_o, R.drawable.clipart_new_99_o,
            R.drawable.clipart_new_100_o, R.drawable.clipart_new_101_o, R.drawable.clipart_new_102_o,
            R.drawable.clipart_new_103_o, R.drawable.clipart_new_104_o, R.drawable.clipart_new_105_o,
            R.drawable.clipart_new_106_o, R.drawable.clipart_new_107_o, R.drawable.clipart_new_108_o,
            R.drawable.clipart_new_109_o, R.drawable.clipart_new_110_o, R.drawable.clipart_new_111_o,
            R.drawable.clipart_new_112_o, R.drawable.clipart_new_113_o, R.drawable.clipart_new_114_o,
            R.drawable.clipart_new_115_o, R.drawable.clipart_new_116_o, R.drawable.clipart_new_117_o,
            R.drawable.clipart_new_118_o, R.drawable.clipart_new_119_o, R.drawable.clipart_new_120_o,
            R.drawable.clipart_new_121_o, R.drawable.clipart_new_122_o, R.drawable.clipart_new_123_o,
            R.drawable.clipart_new_124_o, R.drawable.clipart_new_125_o, R.drawable.clipart_new_126_o,
            R.drawable.clipart_new_127_o, R.drawable.clipart_new_128_o, R.drawable.clipart_new_129_o,
            R.drawable.clipart_new_130_o, R.drawable.clipart_new_131_o, R.drawable.clipart_new_132_o,
            R.drawable.clipart_new_133_o, R.drawable.clipart_new_134_o, R.drawable.clipart_new_135_o,
            R.drawable.clipart_new_136_o, R.drawable.clipart_new_137_o, R.drawable.clipart_new_138_o,
            R.drawable.clipart_new_139_o, R.drawable.clipart_new_140_o, R.drawable.clipart_new_141_o,
            R.drawable.clipart_new_142_o, R.drawable.clipart_new_143_o, R.drawable.clipart_new_144_o,
            R.drawable.clipart_new_145_o, R.drawable.clipart_new_146_o, R.drawable.clipart_new_147_o,
            R.drawable.clipart_new_148_o, R.drawable.clipart_new_149_o, R.drawable.clipart_new_150_o,
            R.drawable.clipart_new_151_o, R.drawable.clipart_new_152_o, R.drawable.clipart_new_153_o,
            R.drawable.clipart_new_154_o, R.drawable.clipart_new_155_o, R.drawable.clipart_new_156_o,
            R.drawable.clipart_new_157_o, R.drawable.clipart_new_158_o
    };
    /**
     * Parallel to imageIds: entry i is the drawable name of imageIds[i] without its "_o" ending.
     * Inserting, removing or reordering a sticker must be done at the same index in both arrays.
     * If this array were shorter, getItem would throw ArrayIndexOutOfBoundsException for the last
     * positions, because the count comes from imageIds.
     */
    public String[] imageNames = {
            "img_balloon1", "img_balloon2", "img_balloon3",
            "img_balloon3_2", "img_balloon4", "img_balloon4_2",
            "img_cap", "img_crown", "img_eye",
            "img_eyeglass1", "img_eyeglass2", "img_eyeglass3",
            "img_hat1", "img_hat2", "img_hat3",
            "img_hat4", "img_hat5", "img_hat6",
            "img_heart", "img_mustache1", "img_mustache2",
            "img_ribbon_black", "img_ribbon_blackdots",
            "img_scarf1", "img_scarf2", "img_tie1",
            "img_tie2",
            "clipart_new_1", "clipart_new_2", "clipart_new_3",
            "clipart_new_4", "clipart_new_5", "clipart_new_6",
            "clipart_new_7", "clipart_new_8", "clipart_new_9",
            "clipart_new_10", "clipart_new_11", "clipart_new_12",
            "clipart_new_13", "clipart_new_14", "clipart_new_15",
            "clipart_new_16", "clipart_new_17", "clipart_new_18",
            "clipart_new_19", "clipart_new_20", "clipart_new_21",
            "clipart_new_22", "clipart_new_23", "clipart_new_24",
            "clipart_new_25", "clipart_new_26", "clipart_new_27",
            "clipart_new_28", "clipart_new_29", "clipart_new_30",
            "clipart_new_31", "clipart_new_32", "clipart_new_33",
            "clipart_new_34", "clipart_new_35", "clipart_new_36",
            "clipart_new_37", "clipart_new_38", "clipart_new_39",
            "clipart_new_40", "clipart_new_41", "clipart_new_42",
            "clipart_new_43", "clipart_new_44", "clipart_new_45",
            "clipart_new_46", "clipart_new_47", "clipart_new_48",
            "clipart_new_49", "clipart_new_50", "clipart_new_51",
            "clipart_new_52", "clipart_new_53", "clipart_new_54",
            "clipart_new_55", "clipart_new_56", "clipart_new_57",
            "clipart_new_58", "clipart_new_59", "clipart_new_60",
            "clipart_new_61", "clipart_new_62", "clipart_new_63",
            "clipart_new_64", "clipart_new_65", "clipart_new_66",
            "clipart_new_67", "clipart_new_68", "clipart_new_69",
            "clipart_new_70", "clipart_new_71", "clipart_new_72",
            "clipart_new_73", "clipart_new_74", "clipart_new_75",
            "clipart_new_76", "clipart_new_77", "clipart_new_78",
            "clipart_new_79", "clipart_new_80", "clipart_new_81",
            "clipart_new_82", "clipart_new_83", "clipart_new_84",
            "clipart_new_85", "clipart_new_86", "clipart_new_87",
            "clipart_new_88", "clipart_new_89", "clipart_new_90",
            "clipart_new_91", "clipart_new_92", "clipart_new_93",
            "clipart_new_94", "clipart_new_95", "clipart_new_96",
            "clipart_new_97", "clipart_new_98", "clipart_new_99",
            "clipart_new_100", "clipart_new_101", "clipart_new_102",
            "clipart_new_103", "clipart_new_104", "clipart_new_105",
            "clipart_new_106", "clipart_new_107", "clipart_new_108",
            "clipart_new_109", "clipart_new_110", "clipart_new_111",
            "clipart_new_112", "clipart_new_113", "clipart_new_114",
            "clipart_new_115", "clipart_new_116", "clipart_new_117",
            "clipart_new_118", "clipart_new_119", "clipart_new_120",
            "clipart_new_121", "clipart_new_122", "clipart_new_123",
            "clipart_new_124", "clipart_new_125", "clipart_new_126",
            "clipart_new_127", "clipart_new_128", "clipart_new_129",
            "clipart_new_130", "clipart_new_131", "clipart_new_132",
            "clipart_new_133", "clipart_new_134", "clipart_new_135",
            "clipart_new_136", "clipart_new_137", "clipart_new_138",
            "clipart_new_139", "clipart_new_140", "clipart_new_141",
            "clipart_new_142", "clipart_new_143", "clipart_new_144",
            "clipart_new_145", "clipart_new_146", "clipart_new_147",
            "clipart_new_148", "clipart_new_149", "clipart_new_150",
            "clipart_new_151", "clipart_new_152", "clipart_new_153",
            "clipart_new_154", "clipart_new_155", "clipart_new_156",
            "clipart_new_157", "clipart_new_158"
    };

    /**
     * Only stores the context; no drawable is loaded until getView asks for a position.
     */
    public StickerImageAdapter(Context context) {

        this.context = context;
    }

    @Override
    public int getCount() {
        // Gives 185 items, the 27 named stickers plus 158 clipart images; imageNames plays no part
        // in the count.
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the sticker's name string, not its drawable id. For example, position 0 gives
        // "img_balloon1" and position 184 gives "clipart_new_158"; the drawable id for the same
        // sticker sits in imageIds at that position.
        return imageNames[position];
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot tell stickers apart; a click handler has
        // to go by position and then read imageIds or imageNames.
        return 0;
    }

    /**
     * Builds the cell for one sticker: a new ImageView showing the drawable at imageIds[position],
     * fitted into a fixed square.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ImageView imageView = new ImageView(context);
        // The Integer entry is unboxed to int here, and position must lie in 0 to 184.
        imageView.setImageResource(imageIds[position]);
        // CENTER_INSIDE shrinks an image uniformly until it fits and centers it, and never
        // enlarges a smaller one. For example, a 320 by 200 drawable is drawn at 160 by 100, with
        // 30 pixels of space above and below.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // AbsListView.LayoutParams sizes are raw pixels, so each cell is 160 by 160 pixels
        // whatever the screen density, and a sticker looks physically smaller on denser screens.
        imageView.setLayoutParams(new AbsListView.LayoutParams(160, 160));
        return imageView;
    }
}
