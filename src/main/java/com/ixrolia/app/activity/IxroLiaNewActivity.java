package com.ixrolia.app.activity;

/**
 * The main screen opened by a promo notification on the message's URL (the intent's "url"); its
 * back button returns to the main screen (activity_start_from_notification).
 */
public class IxroLiaNewActivity extends IxroLiaActivity {
}
