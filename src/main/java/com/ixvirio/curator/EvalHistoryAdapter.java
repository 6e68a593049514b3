/*
 * Feeds a ListView of evaluation history rows from the shared EvalHistoryModel and also acts as
 * that list's scroll listener. getCount, getItem, getItemId and getView all read the model by
 * position. getView fills each row's text lines and image, and hides any line whose data is null
 * by setting its text size to zero. It also attaches a layout listener that calls resizeView after
 * the row is laid out and then removes itself. When the list is scrolled to its end, onScroll
 * calls getNext10 on the model and refreshes the list on the UI thread.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.core.Hotspot;

public class EvalHistoryAdapter extends EvalListViewAdapter implements AbsListView.OnScrollListener
{

	private static final String TAG          = "EvalHistoryAdapter";
	/**
	 * Total item count at the last end-of-list load; it stops one end position from triggering
	 * getNext10 more than once. It starts at 0.
	 */
	private int                 mPreLast;
	/**
	 * Needed to post scroll handling with runOnUiThread; if it is null, scroll events are only
	 * logged.
	 */
	private Activity            mActivity    = null;

	public EvalHistoryAdapter( Activity ctx )
	{
		super( ctx );
		mActivity = ctx;
	}

	/**
	 * Builds the listener that getView registers on each row. It returns null if construction
	 * throws.
	 */
	ViewTreeObserver.OnGlobalLayoutListener createHistoryLayoutListener( final View vi )
	{
		ViewTreeObserver.OnGlobalLayoutListener o = null;
		try
		{
			o = new ViewTreeObserver.OnGlobalLayoutListener()
			{

				@Override
				public void onGlobalLayout()
				{
					try
					{
						// Runs resizeView only after layout has given the row its real size, and
						// then unregisters itself so it runs once per registration.
						resizeView( vi );
						// remove because otherwise list view scroll is suppressed
						vi.getViewTreeObserver().removeGlobalOnLayoutListener( this );
					}
					catch ( Exception e1 )
					{
						Hotspot.hotspotLog( TAG, Log.ERROR, "Failed to count child history width" );
					}
				}
			};

		}
		catch ( Exception e )
		{
			Hotspot.hotspotLogStackTrace( TAG, e );
		}
		return o;
	}

	@Override
	public void onScrollStateChanged( AbsListView view, int scrollState )
	{
	}

	/**
	 * Fires on every scroll step, so the end-of-list check below must tolerate being called many
	 * times for the same position.
	 */
	@Override
	public void onScroll( AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount )
	{
		try
		{
			Hotspot.hotspotLog( TAG, Log.VERBOSE, "ONScroll called first vis=" + firstVisibleItem + " :: visCount=" + visibleItemCount + " :: totCount=" + totalItemCount );

			if ( mActivity != null )
			{
				mActivity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Example: firstVisibleItem 5 with 5 visible rows gives 10. If
							// totalItemCount is 10, the last row is on screen.
							final int lastItem = firstVisibleItem + visibleItemCount;
							if ( lastItem == totalItemCount )
							{
								// With the list at 10 items and mPreLast at 0, the first match
								// sets mPreLast to 10 and loads more. Later events at 10 do
								// nothing until the total changes. An empty list gives 0 == 0, but
								// mPreLast is also 0, so nothing loads.
								if ( mPreLast != lastItem )
								{ // to avoid multiple calls for last item
									mPreLast = lastItem;
									EvalHistoryModel.getInstance().getNext10();
									// Refreshes the list so rows added by the model are counted
									// and drawn.
									notifyDataSetChanged();
								}
							}
						}
						catch ( Exception e )
						{
							Hotspot.hotspotLogStackTrace( TAG, e );
						}
					}
				} );
			}
			else
			{
				Hotspot.hotspotLog( TAG, Log.INFO, "Activity NULL" );
			}
		}
		catch ( Exception e )
		{
			Hotspot.hotspotLogStackTrace( TAG, e );
		}

	}

	public int getCount()
	{
		int count = 0;

		try
		{
			// On any exception the count stays 0, so the list shows no rows.
			count = EvalHistoryModel.getInstance().getCount();
		}
		catch ( Exception e )
		{
			Hotspot.hotspotLogStackTrace( TAG, e );
		}
		return count;

	}

	public Object getItem( int position )
	{
		// If the model lookup throws, the boxed Integer -1 is returned instead of a record.
		Object CreditSlabData = -1;

		try
		{
			CreditSlabData = EvalHistoryModel.getInstance().getPosition( position );
		}
		catch ( Exception e )
		{
		}
		return CreditSlabData;
	}

	public long getItemId( int position )
	{
		long id = -1;
		try
		{
			EvalHistoryData rec = EvalHistoryModel.getInstance().getPosition( position );
			// The record number serves as the stable item id. It is -1 if the lookup fails.
			id = rec.recNo;
		}
		catch ( Exception e )
		{
		}
		return id;
	}

	public View getView( final int position, View convertView, ViewGroup parent )
	{
		View vi = convertView;

		try
		{
			// Inflates a new row only when no recycled view is passed in. A recycled row keeps its
			// old contents until each field below is reset.
			if ( convertView == null )
			{
				vi = inflater.inflate( R.layout.eval_list_view_element, null );
			}

			EvalHistoryData data = EvalHistoryModel.getInstance().getPosition( position );

			TextView label = (TextView)vi.findViewById( R.id.eval_list_view_label );
			TextView title = (TextView)vi.findViewById( R.id.eval_list_view_title );
			TextView line1 = (TextView)vi.findViewById( R.id.eval_list_view_line1 );
			TextView line2 = (TextView)vi.findViewById( R.id.eval_list_view_line2 );
			TextView detail = (TextView)vi.findViewById( R.id.eval_list_view_detail );
			TextView detail2 = (TextView)vi.findViewById( R.id.eval_list_view_detail2 );
			TextView connection = (TextView)vi.findViewById( R.id.eval_list_view_connection );
			ImageView thumbImage = (ImageView)vi.findViewById( R.id.eval_list_view_image );

			// A zero text size collapses the label line. The same idiom hides every other line
			// whose data is null.
			label.setTextSize( 0 ); // hide blank line
			label.setPadding( 0, 0, 0, 0 );

			showIcon( vi, false );
			label.setText( "" );

			if ( data.title != null )
			{
				title.setText( data.title );
				title.setTextColor( data.titleColour );
				title.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
			}
			else
			{
				title.setTextSize( 0 ); // hide if no data
				title.setText( "" );
			}
			if ( data.detail != null )
			{
				detail.setText( data.detail );
				detail.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12 );
			}
			else
			{
				detail.setTextSize( 0 ); // hide if no data
				detail.setText( "" );
			}
			if ( data.detail2 != null )
			{
				detail2.setText( data.detail2 );
				detail2.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12 );
			}
			else
			{
				detail2.setTextSize( 0 ); // hide if no data
				detail2.setText( "" );
			}
			if ( data.line2 != null )
			{
				line2.setText( data.line2 );
				line2.setTextColor( data.lineColour );
				line2.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 );
			}
			else
			{
				line2.setTextSize( 0 ); // hide if no data
				line2.setText( "" );

			}
			if ( data.line1 != null )
			{
				line1.setText( data.line1 );
				line1.setTextColor( data.lineColour );
				line1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 );
			}
			else
			{
				line1.setText( "" );
				line1.setTextSize( 0 ); // hide if no data
			}
			if ( data.connection != null )
			{
				connection.setText( data.connection );
				connection.setTextColor( data.connectionColour );
				connection.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12 );
			}
			else
			{
				connection.setText( "" );
				connection.setTextSize( 0 ); // hide if no data
			}

			Drawable img = mContext.getResources().getDrawable( data.imageId );
			thumbImage.setImageDrawable( img );

			// A new listener is added on every bind, recycled rows included. Each listener removes
			// itself after its first layout.
			vi.getViewTreeObserver().addOnGlobalLayoutListener( createHistoryLayoutListener( vi ) );

		}
		catch ( Exception e )
		{
			Hotspot.hotspotLogStackTrace( TAG, e );
		}

		return vi;
	}
}
