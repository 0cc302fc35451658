/*
 * Declares an Activity subclass that adds no behavior of its own.
 */
package com.talrator.inappbillingunity;

import android.app.Activity;

public class MainActivity extends Activity {

      
}
