/*
 * Builds each banner page on demand. instantiateItem inflates layout_banner, sets the title,
 * starts a Picasso image load over a placeholder, wires the tap and adds the page to the
 * container, returning the page itself as its key. isViewFromObject and destroyItem both rely on
 * that key being the view.
 */
package app.ralrarix.ultra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.model.Banner;
import app.ralrarix.ultra.utils.SearchApi;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * Pager adapter for the home banners: each page shows the banner's image and title. A tap hands
 * the page's position to the home screen's SearchApi as a banner click.
 */
public class BannerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Banner> banners;
    private SearchApi searchApi;

    public BannerAdapter(Context context, ArrayList<Banner> banners, SearchApi searchApi) {
        this.context = context;
        this.banners = banners;
        this.searchApi = searchApi;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key from instantiateItem is the page view, so identity is the test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.layout_banner, container, false);
        ((TextView) page.findViewById(R.id.tv_banner_title)).setText(banners.get(position).getName());
        RequestCreator creator = Picasso.get()
                .load(banners.get(position).getImage());
        creator.placeholder(R.drawable.placeholder_song);
        creator.into((ImageView) page.findViewById(R.id.iv_banner));

        // position is final, so each page's listener keeps its own index.
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position indexes the same banners list the home screen holds.
                searchApi.openItem(position, context.getString(R.string.banner));
            }
        });
        // The pager expects the page to be attached to the container before it is returned.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view added in instantiateItem.
        container.removeView((View) object);
    }
}
