/*
 * Shows each image file in the ch4 asset folder, sorted by name, as swipeable pages in a
 * ViewPager, and lets the user add pages by picking images with the system content picker. The
 * activity fills one Drawable list and the inner adapter reads it, so picked pages always come
 * after the asset pages. Only the picked URIs are kept across recreation, and onCreate replays
 * them through onActivityResult to rebuild those pages. A banner ad loads on start. Back shows an
 * interstitial if one is ready and finishes once it closes, or finishes right away otherwise.
 */
package com.torleria.javed.generalscience10e;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torleria.LNDV3.ImageMatrixTouchHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Ch4 extends AppCompatActivity{

	/**
	 * Loaded in onCreate and used only on back press; its close listener finishes the activity.
	 */
	private InterstitialAd mInterstitialAd;
    /**
     * Request code that pickImage sends and onActivityResult checks, also used when onCreate
     * replays saved URIs; other codes go to the superclass.
     */
    public static final int PICK_IMAGE = 1;
    /**
     * Key used both to save and to restore the picked images' URIs, so both sides must use this
     * same constant.
     */
    public static final String PICKED_IMAGES = "bitmaps3";
    public static final String DEFAULT_IMAGES_FOLDER = "ch4";
    public static final String TAG = Ch4.class.getSimpleName();
    /**
     * Shared by every decode here. The static block sets RGB_565, 2 bytes per pixel and no alpha,
     * so a 1000 by 1000 image uses 2,000,000 bytes instead of 4,000,000.
     */
    private static final BitmapFactory.Options BITMAP_FACTORY_OPTIONS = new BitmapFactory.Options();
    private ImageViewPagerAdapter imageViewPagerAdapter;
    private ViewPager viewPager;
    /**
     * Kept aligned with the tail of the adapter's list because both grow in one step: with 5 asset
     * pages, the URI at index 0 is page 5.
     */
    private ArrayList<Uri> pickedImages = new ArrayList<Uri>();

    static {
        BITMAP_FACTORY_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * Called when the activity is first created. This is where we put our
         * image in the activity_sci1.xml layout
         */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sci1);
        AdView adView = findViewById(R.id.adView);
        AdRequest newRequest = new AdRequest.Builder().build();
        adView.loadAd(newRequest);
        // Loaded early so it may be ready by a back press; if it is not, showInterstitial finishes
        // without it.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.intUnit));
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                finish();
            }
        });
        // The adapter keeps this same list, so additions made later in onActivityResult show up in
        // the pager directly.
        List<Drawable> drawables = new ArrayList<Drawable>();
        addDefaultImages(drawables);

        imageViewPagerAdapter = new ImageViewPagerAdapter(drawables);

        viewPager = findViewById(R.id.pager);
        // Three pages on either side of the current one keep their views, so at most seven exist
        // at once.
        viewPager.setOffscreenPageLimit(3);
        // Has to precede the restore loop, since every replayed pick calls notifyDataSetChanged
        // and setCurrentItem on this adapter.
        viewPager.setAdapter(imageViewPagerAdapter);
        // On recreation the picked images are read again from their saved URIs, the same way as
        // a pick, so they keep their place after the asset images.
        if (null != savedInstanceState) {
            for (Uri imageUri : savedInstanceState.<Uri>getParcelableArrayList(PICKED_IMAGES)) {
                onActivityResult(PICK_IMAGE, RESULT_OK, new Intent().setData(imageUri));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /**
         * The onSaveInstanceState callback is used to save the URIs of the
         * images picked into the pager; their pixels would not fit in the saved state.
         */
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(PICKED_IMAGES, pickedImages);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * After an image pick, this callback gets triggered. We 
         * extract the selected image's URI and use it's InputStream to create a Bitmap.
         * From this Bitmap, we create a Drawable and add it into the list of Drawables
         * used by the pager adapter.
         */
        if (requestCode == PICK_IMAGE) {
            if (null != data) {
                Uri imageUri = data.getData();
                Log.d(TAG, "Picked image: " + imageUri);
                if (null == imageUri) {
                    return;
                }

                InputStream imageInputStream = null;
                try {
                    imageInputStream = getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream, null, BITMAP_FACTORY_OPTIONS);
                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    // Both lists grow before notifyDataSetChanged so the pager sees the new count,
                    // and setCurrentItem then selects the new page: with 5 asset pages the first
                    // pick makes the count 6 and selects position 5.
                    imageViewPagerAdapter.drawables.add(drawable);
                    pickedImages.add(imageUri);
                    imageViewPagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(imageViewPagerAdapter.getCount() - 1);
                } catch (FileNotFoundException e) {
                    // A URI that cannot be opened is only logged; neither list grows, so the two
                    // stay aligned.
                    Log.e(TAG, "File not found", e);
                } finally {
                    if (null != imageInputStream) {
                        try {
                            imageInputStream.close();
                        } catch (IOException ignored) {}
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void addDefaultImages(List<Drawable> drawables) {
        /**
         * Sets the default images if the app was launched without saved instance state 
         */
        AssetManager assetManager = getAssets();
        Resources res = getResources();

        try {
            // Names sort as plain strings, which sets page order: 10.png sorts before 2.png, for
            // example.
            List<String> images = Arrays.asList(assetManager.list(DEFAULT_IMAGES_FOLDER));
            Collections.sort(images);
            for (String image : images) {
                InputStream imageInputStream = null;
                try {
                    imageInputStream = assetManager.open(DEFAULT_IMAGES_FOLDER + "/" + image);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream, null, BITMAP_FACTORY_OPTIONS);
                    drawables.add(new BitmapDrawable(res, bitmap));
                } finally {
                    if (null != imageInputStream) {
                        try {
                            imageInputStream.close();
                        } catch (IOException ignored) {}
                    }
                }
            }
        } catch (IOException e) {
            // An IOException while listing or opening any file ends the whole loop; images already
            // decoded stay in the list and are shown.
            e.printStackTrace();
        }
    }

    /**
     * Creates one inflated page per position of the shared Drawable list and removes it when the
     * pager drops that position.
     */
    private class ImageViewPagerAdapter extends PagerAdapter {
        private List<Drawable> drawables;

        public ImageViewPagerAdapter(List<Drawable> drawables) {
            this.drawables = drawables;
        }

        @Override
        public Object instantiateItem(ViewGroup viewPager, int position) {
            Context context = viewPager.getContext();
            View page = LayoutInflater.from(context).inflate(R.layout.page_image, null);
            viewPager.addView(page);
            ImageView pageImageView = page.findViewById(R.id.image);
            pageImageView.setImageDrawable(drawables.get(position));
            pageImageView.setOnTouchListener(new ImageMatrixTouchHandler(context));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup viewPager, int position, Object object) {
            View page = (View)object;
            ImageView pageImageView = page.findViewById(R.id.image);
            // Detaches the drawable from the view before removal; the Drawable stays in the list
            // so the page can be built again.
            pageImageView.setImageResource(0);
            viewPager.removeView(page);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return drawables.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing page as moved, so each
            // notifyDataSetChanged destroys and rebuilds all live pages.
            return POSITION_NONE;
        }
    }
    public void pickImage(View view) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
    }

    public void showInterstitial() {
        // When the ad is shown, finishing waits for its close listener.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            finish();
        }
    }

    /**
     * super.onBackPressed is never called, so every back press exits through showInterstitial.
     */
    @Override
    public void onBackPressed() {
        showInterstitial();
    }
}
