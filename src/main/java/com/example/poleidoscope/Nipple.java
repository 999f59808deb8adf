/*
 * Draggable button that marks one complex value on screen as a root or a pole, mapping between
 * pixels and complex numbers through a CoordinateSystem. Touches go to onTouch: a short tap flips
 * the type, a drag past the tolerance moves the button and recomputes its value, and a press held
 * over 500 ms opens a contextual action mode whose callback offers toggle and delete. The static
 * selectedNipple and nippleModMode are shared by every instance, so one nipple at a time holds the
 * action mode. Each change calls MainActivity.sourceView.invalidation() so the view redraws.
 */
package com.example.poleidoscope;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

public class Nipple extends AppCompatButton implements View.OnTouchListener {
    public static final int ROOT = 0;
    public static final int POLE = 1;
    public static final int COEFFICIENT = 2;

    /**
     * Shared by all instances; set in onCreateActionMode and cleared when the action mode is
     * destroyed or the nipple is deleted.
     */
    public static Nipple selectedNipple = null;
    /**
     * Side length in pixels. The view's X/Y is its top-left corner, so half of this (32) converts
     * between corner and centre.
     */
    public static final int BUTTON_SIZE = 64;
    public boolean selected = false;
    /**
     * Starts at 0, which is ROOT; the toggles here only ever set ROOT or POLE.
     */
    public int type;
    private ComplexDouble value;
    public ActionMode.Callback nippleModCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false makes the framework drop the new action mode; the nipple that
            // already holds it is shown as selected again.
            if (selectedNipple != null) {
                Toast.makeText(MainActivity.self, "you already selected another nipple", Toast.LENGTH_SHORT).show();
                selectedNipple.setBackgroundResource(R.drawable.red_nipple_selected);
                return false;
            }

            Nipple.selectedNipple = Nipple.this;
            nippleModMode = mode;

            Nipple.this.setBackgroundResource(R.drawable.red_nipple_selected);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.nipple_mod_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MainActivity.nippleModView.activate();
            // Shows the value to two decimals, so 1.234 - 0.5i reads "1.23 + -0.50 i".
            mode.setTitle(String.format("\t%.2f + %.2f i", value.real, value.imag));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()) {
                case R.id.toggle_nipple:
                    // Any type other than ROOT, including COEFFICIENT, becomes ROOT.
                    if( Nipple.this.type == ROOT ) {
                        Nipple.this.type = POLE;
                        mode.setTitle("switched to pole");
                    }else {
                            Nipple.this.type = ROOT;
                            mode.setTitle("switched to root");
                    }
                    MainActivity.sourceView.invalidation();
                    return true;
                case R.id.delete_nipple:
                    Toast.makeText(MainActivity.self, "deleted", Toast.LENGTH_SHORT).show();
                    // Cleared before finish() so another nipple can be selected at once;
                    // onDestroyActionMode clears it again.
                    selectedNipple = null;
                    MainActivity.nippleModView.deleteNipple(Nipple.this);
                    // finish() runs onDestroyActionMode, which deactivates nippleModView and
                    // restores the unselected background.
                    mode.finish();
                    MainActivity.sourceView.invalidation();
                    return true;
                default: return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            nippleModMode = null;
            selectedNipple = null;
            // Picks the drawable by type, so a pole goes back to green and anything else to red.
            Nipple.this.setBackgroundResource(type == POLE ? R.drawable.green_nipple_unselected : R.drawable.red_nipple_unselected);
            MainActivity.nippleModView.deactivate();
            Log.d("onDestroyActionMode", "deactivating action mode");
        }
    };

    /**
     * Holds the open action mode so updateFromScreenValues can refresh its title while the nipple
     * is dragged.
     */
    private static ActionMode nippleModMode = null;

    private CoordinateSystem coordSys;
    private float xStart, yStart;
    private long touchStart;
    private boolean move = false;
    /**
     * Distance in pixels, in the view's own touch coordinates, that a finger must travel before a
     * press counts as a drag.
     */
    private final float TOLERANCE = 20;

    /* Constructeurs : super() appelle le constructeur de AppCompatButton */
    public Nipple(Context c) {
        super(c);
        // These three constructors leave coordSys and value null, so the update methods and the
        // action mode title need one of the two coordinate-based constructors.
        super.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        this.setOnTouchListener(this);
    }
    public Nipple(Context context, AttributeSet attrs) { super(context, attrs);
        super.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        this.setOnTouchListener(this); }
    public Nipple(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr);
        super.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        this.setOnTouchListener(this); }

    public Nipple(Context context, CoordinateSystem coordSys, float x, float y){
        super(context);
        super.setLayoutParams(new ConstraintLayout.LayoutParams(Nipple.BUTTON_SIZE, Nipple.BUTTON_SIZE));
        this.coordSys = coordSys;
        this.value = coordSys.screenToCplx(x, y);
        // Centres the button on the touch point: for x=100, y=200 the corner goes to (68, 168).
        this.setX(x - BUTTON_SIZE / 2);
        this.setY(y - BUTTON_SIZE / 2);
        this.setBackgroundResource(R.drawable.red_nipple_unselected);
        this.setOnTouchListener(this);
    }

    public Nipple(Context context, CoordinateSystem coordSys, ComplexDouble value){
        super(context);
        super.setLayoutParams(new ConstraintLayout.LayoutParams(Nipple.BUTTON_SIZE, Nipple.BUTTON_SIZE));
        this.coordSys = coordSys;
        this.value = value;
        this.setX(coordSys.CplxToX(value) - BUTTON_SIZE / 2);
        this.setY(coordSys.CplxToY(value) - BUTTON_SIZE / 2);
        this.setBackgroundResource(R.drawable.red_nipple_unselected);
        this.setOnTouchListener(this);

    }

    @Override
    protected void onDraw(Canvas c){
        super.onDraw(c);

    }

    // updates the coordinates value to match where the nipple is on screen
    public void updateFromScreenValues(){
        // Adds the half size back so the value comes from the centre: a corner at (68, 168) maps
        // the point (100, 200).
        this.value = coordSys.screenToCplx(this.getX() + BUTTON_SIZE / 2, this.getY() + BUTTON_SIZE / 2);
        if( nippleModMode != null) nippleModMode.setTitle(String.format("\t%.2f + %.2f i", value.real, value.imag));
    }

    // updates the nipple's on screen position to match the coordinates values
    public void updateFromCoordValues(){
        this.setX(coordSys.CplxToX(value) - BUTTON_SIZE / 2);
        this.setY(coordSys.CplxToY(value) - BUTTON_SIZE / 2);
    }

    /**
     * Sets the public flag and a red drawable whatever the type; it replaces View.setSelected
     * without calling super.
     */
    public void setSelected( boolean b ){
        selected = b;
        if (selected) setBackgroundResource(R.drawable.red_nipple_selected);
        else setBackgroundResource(R.drawable.red_nipple_unselected);
        invalidate();
    }

    // returns the coordinates values
    public ComplexDouble getValue() { return value; }

    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.d("onTouch", "action down at " + event.getX() + ", " + event.getY());
                touchStart = SystemClock.uptimeMillis();
                // A cancelled drag never saw its ACTION_UP.
                move = false;
                xStart = event.getX();
                yStart = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                Log.d("onTouch", "action up");
                // The finger lifted after a drag, so neither the toggle nor the action mode runs.
                if (move) {
                    move = false;
                    break;
                }
                // Uptime is measured from ACTION_DOWN; more than 500 ms counts as a long press.
                if( SystemClock.uptimeMillis() - touchStart > 500 ){
                    // A new action mode would first finish the one that a selected nipple holds,
                    // so while one is selected the callback only refuses this one.
                    if (selectedNipple != null) nippleModCallback.onCreateActionMode(nippleModMode, null);
                    else nippleModMode = MainActivity.self.startActionMode(nippleModCallback);
                    break;
                }
                else{
                    // Same toggle as the menu item, but here the background is updated too, since
                    // no action mode restores it afterwards.
                    if( type == ROOT ){
                        type = POLE;
                        setBackgroundResource(R.drawable.green_nipple_unselected);
                        Toast.makeText(MainActivity.self, "switched to pole", Toast.LENGTH_SHORT).show();
                    }else{
                        type = ROOT;
                        setBackgroundResource(R.drawable.red_nipple_unselected);
                        Toast.makeText(MainActivity.self, "switched to root", Toast.LENGTH_SHORT).show();
                    }
                    MainActivity.sourceView.invalidation();
                    break;
                }

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                Log.d("onTouch", "action move at " + x + ", " + y);
                if (!move) {
                    // Starting at x=10, a move to x=31 differs by 21 > 20 and starts the drag;
                    // that event itself does not move the button.
                    if (Math.abs(x - xStart) > TOLERANCE || Math.abs(y - yStart) > TOLERANCE) move = true;
                } else {
                    // Event coordinates are relative to the button, so adding the offset minus
                    // half the size puts its centre under the finger: a corner at 68 touched at 40
                    // moves to 76.
                    this.setX(this.getX() + x - BUTTON_SIZE / 2);
                    this.setY(this.getY() + y - BUTTON_SIZE / 2);
                    updateFromScreenValues();
                    MainActivity.sourceView.invalidation();
                }
                return true;
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed and leave move unchanged.
                return false;
        }
        return true;
    }

}
