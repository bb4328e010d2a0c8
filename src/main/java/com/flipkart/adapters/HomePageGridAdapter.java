/*
 * Binds a list of albums to home page grid cells. Each cell is a recycled or freshly inflated
 * layout. Its image is child 0, and its child 1 holds the title text as its first child. getView
 * sets the title and the image description, builds an image URL from the album's image and the
 * offered resolutions, and starts a background download with a shared placeholder. It then sizes
 * the image and title from the screen width divided by the column count.
 */
package com.flipkart.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.components.LandingPageAlbum;
import com.flipkart.components.Size;
import com.flipkart.flyte.R;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.DrawableBackgroudDownloader;

import java.util.List;

public class HomePageGridAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The list is held by reference, so albums the owner appends appear after
	 * notifyDataSetChanged.
	 */
	private List<LandingPageAlbum> album_list;
	private Drawable placeHolder;
	/**
	 * Pairs of size and URL that prepareImageUrl chooses from for each album image.
	 */
	private List<Pair<Size, String>> iImageRes;
	/**
	 * This must equal the grid's column count and be nonzero, because the screen width is divided
	 * by it in getView.
	 */
	private int  numColumns;


	public HomePageGridAdapter(Context context, List<LandingPageAlbum> Message,
			List<Pair<Size, String>> imageRes, List<Pair<Size, String>> errorImageRes, int numColumns) {
		mContext = context;
		album_list = Message;
		Resources resources = context.getResources();
		// Loaded once and shared by every cell while its image downloads.
		placeHolder = resources.getDrawable(R.drawable.placeholder100);
		this.iImageRes = imageRes;
		this.numColumns = numColumns;
	}

	@Override
	public int getCount() {
		return album_list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View oView, ViewGroup parent) {
		RelativeLayout view;
		RelativeLayout temp = null;
		// A recycled view is assumed to come from the same layout, because its children are looked
		// up by position below.
		if (oView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.mContext);
			view = (RelativeLayout) inflater.inflate(R.layout.home_grid_image, null);
		} else {
			temp = (RelativeLayout) oView;
			view = temp;
		}
		
			// Positional lookups depend on the structure of home_grid_image: the image is child 0,
			// and the title is inside child 1.
			temp = (RelativeLayout) view.getChildAt(1);
			TextView textView = (TextView) temp.getChildAt(0);
			textView.setText(album_list.get(position).getTitle());

			ImageView imageView = (ImageView) view.getChildAt(0);
			imageView.setContentDescription(album_list.get(position).getTitle());


		// The URL stays null when the album has no image or when building the URL throws. In
		// either case no download is started.
		String url = null;
		if (album_list.get(position).getImage() != null) {
			try {
				LandingPageAlbum currentAlbum = album_list.get(position);
				// The resolution wanted for this device comes from app settings, and
				// prepareImageUrl matches it against iImageRes.
				url = LandingPageAlbum.prepareImageUrl(currentAlbum.getImage(), iImageRes, appSettings.instance.getResolutionByDevice(150));
			} catch (Exception e) {
				url = null;
			}
		}
		if(url!=null){
			DrawableBackgroudDownloader.instance.loadDrawable(url, imageView, placeHolder);
		}

        // Width comes from the main page's display. Example: width 720, 3 columns and density 2.0
        // give 720/3 = 240 (integer division), minus 4 = 236.
        Display display = FlyteMainPage.instance.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        float scale = mContext.getResources().getDisplayMetrics().density;
        int size = Math.round((width/numColumns - (2 * scale)));
        
       // The image height matches the column width less 2 dp. The title gets 30 percent of that,
       // for example 236*30/100 = 70 with integer division.
       imageView.getLayoutParams().height = size;
        textView.setHeight(size*30/100); 
		return view;
	}

}//class
