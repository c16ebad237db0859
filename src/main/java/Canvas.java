/*
 * Draws a depth-ordered scene of items over a Swing text area and routes mouse, focus and keyboard
 * input to those items. Items sit in two sorted arrays, a static layer and a dynamic layer. An
 * inner iterator merges them by depth for painting and for every hit test, and all list changes
 * and renders hold stateLock. paint hides the text area's own output, renders one frame through
 * renderFrame, and asks the host or the RepaintScheduler for another frame while effects are still
 * running. Mouse events are hit tested with the last-drawn item first and turned into enter, exit,
 * press, release and action events; when no item is under the pointer they go to an optional
 * secondary component. Items queued with addItem appear only after fireItemAdded.
 */
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

/**
 * Extends JTextArea so the canvas can hold keyboard focus and a caret; paintTextArea runs the text
 * area's painting under an empty clip, so only the scene shows.
 */
public class Canvas extends JTextArea
      implements Renderable, MouseListener, MouseMotionListener, MouseWheelListener, Animated, 
      	 Layer, Callback2, Callback {

   /**
    * Read only by canFocus; it matters only while no item holds the focus.
    */
   private boolean focusEnabled = true;
   /**
    * When true, renderFrame outlines each rendered item and writes its label.
    */
   private boolean debugMode = false;
   private static final Hashtable sharedCache = new Hashtable();
   /**
    * Items queued by addItem; fireItemAdded swaps in a fresh Vector under stateLock, so items
    * queued during the swap land in the new list.
    */
   private volatile Vector pendingItems = new Vector();

   private int viewWidth;
   private int viewHeight;
   /**
    * begin is called at the start of each paint and request on each repaint; while it is non-null,
    * repaints go through it rather than straight to Swing.
    */
   private volatile RepaintScheduler repaintScheduler = 
                     new RepaintScheduler(this, 25L);

   /**
    * Nanosecond start time of the previous frame, plus the smoothed frame and render rates that
    * drawStats keeps.
    */
   long lastFrameTime = 0;
   float fps = 0.0f;
   float renderFps = 0.0f;
   private Font overlayFont = new Font(StringTable.get(1792), Font.PLAIN, 10);
   /**
    * Both layers keep their items sorted by depth and end with a null slot, which MergedIterator
    * uses as its stop mark.
    */
   private ElementList staticLayer;
   private ElementList dynamicLayer;
   /**
    * Name-to-item map; createNamedItem and ElementList.add register entries, and renderItem looks
    * up an item's description here to find the item it depends on.
    */
   private Hashtable itemsByName;
   private final SoundQueue audioPlayer;
   /**
    * Items under the pointer at the last press, topmost first; trackMouse keeps hover on them
    * while the button is held, and mouseReleased uses them to decide which item fires an action.
    */
   private Vector selectedItems = new Vector();
   /**
    * Item that last received a synthetic MOUSE_ENTERED and has not yet received the matching
    * MOUSE_EXITED.
    */
   private SceneItem mouseOverItem = null;
   private List actionListeners = new CopyOnWriteArrayList();
   private int mouseX, mouseY;
   private boolean pressed, dragged;
   private Point pressPoint;
   /**
    * Passed into each RenderContext and replaced by the context's labels after any frame that
    * modified them, so the state carries over from frame to frame.
    */
   private Map viewState;
   private final ResourceLoader host;
   private SceneItem focusedItem; // Transparent item with current focus
   /**
    * Notified at the end of every renderFrame call; waitFrame blocks on it.
    */
   private final Object frameLock = new Object();
   /**
    * Guards both layers, pendingItems, suspendUntil and layoutDirty; getLock hands it out so other
    * code can hold it across several calls.
    */
   private final Object stateLock;
   private final ImageTracker imageTracker;
   private boolean scaleToFit = true;
   private Color backgroundColor;
   private Bitmap background;
   private int backgroundMode;
   /**
    * Nanosecond start of the frame being rendered, or 0 between frames; getRenderTime reads it.
    */
   private volatile long renderStartTime;
   private boolean autoClip;
   /**
    * Wall-clock millisecond time until which rendering is skipped; 0 means not suspended.
    */
   private volatile long suspendUntil;
   private Color[] gradientColors;	
   private LayoutEngine layoutEngine;
   private int defaultZ = 15000;
   private Cursor cursor;
   /**
    * When set, repaint requests go to this component instead of the canvas.
    */
   private Component renderTarget;
   /**
    * Set by markLayoutDirty; the next frame commits the new depths of dynamic items and re-sorts
    * that layer.
    */
   private volatile boolean layoutDirty;
   /**
    * Hit-test filters for buttons and motion and for the wheel; both start as the same
    * EnabledFilter instance.
    */
   public ItemFilter defaultFilter = new EnabledFilter(); 
   public ItemFilter wheelFilter = defaultFilter;
   /**
    * With offscreenRendering or scaled set, frames are drawn into offscreenImage and then copied
    * onto the component.
    */
   private boolean offscreenRendering = false;
   private boolean scaled = false;
   private boolean singleSelect = false;
   /**
    * Synthetic mouse events posted to the system event queue after the next paint finishes.
    */
   private final Queue pendingEvents = new ConcurrentLinkedQueue();
   private final List listeners = new CopyOnWriteArrayList();
   private final List paintListeners = new CopyOnWriteArrayList();
    private BufferedImage offscreenImage; 
    private Graphics2D offscreenGraphics;
   private boolean clipToParent; 
   /**
    * Component that gets mouse events while the pointer is over no item; overItem records whether
    * the last routed event was over an item.
    */
   private Component secondaryComponent;
   private boolean overItem;
   
   public Canvas(ResourceLoader host, int viewWidth, int viewHeight) {
     // Uses a capacity of 1000 slots for the static layer.
     this(host, viewWidth, viewHeight, 1000);
   }

   public Canvas(ResourceLoader host, int viewWidth, int viewHeight, int numItems) {
     stateLock = new Object();
     this.host = host;
     this.viewWidth = viewWidth;
     this.viewHeight = viewHeight;
     // One slot of each layer stays empty, so with numItems 1000 the static layer holds 999 items
     // and the dynamic layer 1000 / 10 + 1 = 101 slots, or 100 items.
     this.staticLayer = new ElementList(numItems);
     this.dynamicLayer = new ElementList(numItems / 10 + 1);
     this.audioPlayer = new SoundQueue();
     itemsByName = new Hashtable();
     addMouseListener(this);
     addMouseMotionListener(this);
     addMouseWheelListener(this);
     viewState = new HashMap();
     // Tab and Shift+Tab reach the key listeners as key events and do not move focus to another
     // component.
     this.setFocusTraversalKeysEnabled(false);
     imageTracker = new ImageTracker();
     this.setAutoscrolls(false);
     this.setOpaque(true);
     // Runs the overridden setBackground, so backgroundColor starts null and drawBackground falls
     // through to the bitmap or the gradient.
     this.setBackground(null);
     this.setBorder(null);
     super.setEditable(true);
     // A blink rate of 0 makes Swing's caret stop blinking.
     this.getCaret().setBlinkRate(0);
     addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent k) {
		  // Only a plain Alt+F4, with neither Shift nor Control held, closes the window: the
		  // nearest Frame above the canvas is disposed, and any other container is left alone.
		  if (k.isAltDown() && !k.isShiftDown() && !k.isControlDown() &&
		  	k.getKeyCode() == KeyEvent.VK_F4) {
          	Container p = Clock.findContainer(Canvas.this);
          	if (p instanceof Frame)
		  		((Frame)p).dispose();
		  }
      }
     });
   }


    /**
     * The cursor is copied to the secondary component only while the last routed mouse event was
     * over an item.
     */
    public void setCursor(Cursor c) {
       super.setCursor(c);
       if (overItem && secondaryComponent != null)
          secondaryComponent.setCursor(c);
    }
    
	public void setAutoClip(boolean b) {
		autoClip = b;
	}

	/**
	 * Kept for drawBackground as well as handed to Swing; null turns off the solid fill.
	 */
	public void setBackground(Color c) {
		backgroundColor = c;
		super.setBackground(c);
	}

	public void setGradientColors(Color[] c) {
		gradientColors = c;
	}

	/**
	 * Returns the logical view size used for scaling and the offscreen buffer, not the component's
	 * pixel size.
	 */
	public Dimension getSize2() {
		return new Dimension(viewWidth, viewHeight);
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	/**
	 * A changed size makes renderFrame allocate a new offscreen buffer on the next frame and
	 * changes the scale computeScale returns.
	 */
	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	public void setActionListener(ActionListener actionListener) {
		// Replaces all registered listeners with this one.
		actionListeners.clear();
		addActionListener(actionListener);
	}
	
	public void addActionListener(ActionListener actionListener) {
		// A listener that is already registered is not added twice, so it gets one ActionEvent per
		// action.
		if(!actionListeners.contains(actionListener)) {
			actionListeners.add(actionListener);
		}
	}

	public void addImageObserver(ImageObserver o) {
		imageTracker.addObserver(o);
	}

	/**
	 * Calls the inherited paint directly, so an update call draws only the Swing text area and
	 * does not render the scene.
	 */
	public void update(Graphics g) {
		super.paint(g);
	}

	public void paintImmediately(int x, int y, int w, int h) {
		// Only requests whose region starts at the origin are painted at once; any other region,
		// such as one at x 10, y 0, is dropped.
		if (x == 0 && y == 0) super.paintImmediately(x, y, w, h);
	}

	public void paintImmediately(Rectangle r) {
		paintImmediately(r.x, r.y, r.width, r.height);
	}

	
    /**
     * The clip is reset to the full component for the frame and restored in finally, even when
     * rendering throws.
     */
    public void paint(Graphics g) {
        Shape s = g.getClip();
        try {
            Rectangle r = getBounds();
            g.setClip(new Rectangle((int)r.getWidth(), (int)r.getHeight()));
	        // The text area paints first under an empty clip, so none of its pixels appear beneath
	        // the scene.
	        paintTextArea(g);
            try {
                long startTime =  nanoTime();
                if (repaintScheduler != null)
                    repaintScheduler.begin();
                // renderFrame returns true while any item still has running effects or the context
                // is dirty, which keeps frames coming.
                boolean update = renderFrame((Graphics2D) g);
                long renderTime = nanoTime() - startTime;
                // Frame count, total render time and worst render time are kept on Clock; the
                // stats overlay is drawn only when Clock.showStats is set.
                ++Clock.frameCount;
                Clock.totalNanos += renderTime;
                if (Clock.maxNanos < renderTime)
                    Clock.maxNanos = renderTime;
                if (Clock.showStats) {
                    drawStats(g, startTime, renderTime);
                }
                // The host gets the time spent so far in milliseconds as a float, for example
                // 4,500,000 ns gives 4.5; without a host the canvas repaints itself.
                if (update) {
                    if (host == null)
                        repaint();
                    else
                        host.onFrame(this, ((nanoTime() - startTime) / 1000000f));
                }
            }
            catch (RuntimeException ex) {
                // The failure is logged through the host and then rethrown, so Swing still sees
                // the exception.
                if (host != null)
                    host.log(StringTable.get(7151), ex, null);
                throw ex;
            }
        }
        finally {
            g.setClip(s);
        }
        // Synthetic mouse events are posted only after the frame is finished; if rendering threw,
        // they stay queued until a later paint gets this far.
        Object event;
        while((event = pendingEvents.poll()) != null) {
           Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent((AWTEvent) event);
        }
    }


    private final long nanoTime() {
        return System.nanoTime();
    }

   private final void paintTextArea(Graphics g) {
	  // Exceptions from the text area's own painting are swallowed, and the clip is put back
	  // whatever happens.
	  Shape s = g.getClip();
	  try {  
        g.setClip(0, 0, 0, 0);
        super.paint(g);
	  }catch(Exception ex) {
	  }finally {
	    g.setClip(s);
	  }  
   }
   
   private final void drawStats(Graphics g, long startTime, long renderTime) {
       // The averages change only when the previous frame started less than half a second earlier.
       // With frames 20 ms apart the rate is 1e9 / 20,000,001, about 50, so an fps of 40 becomes
       // 40 × 0.85 + 50 × 0.15 = 41.5. The render rate adds 0.25 ms, so a 4 ms render counts as
       // 1e9 / 4,250,000, about 235.
       if ((startTime - lastFrameTime) < 500000000L) {
           float rate = 1000000000f / (startTime - lastFrameTime + 1);
           fps = (fps * 0.85f) + (rate * 0.15f);
           renderFps = (renderFps * 0.85F) +
                   ((1000000000f / (renderTime + 250000)) * 0.15F);
       }
       lastFrameTime =  startTime;
       g.setFont(overlayFont);
       g.setColor(Color.black);
       String rateS = StringTable.get(7138) + fps;
       String renderRateS = StringTable.get(7145) + renderFps;
       // Four black copies shifted by one pixel, with a white copy on top, give an outline that
       // stays readable on any background.
       g.drawString(rateS, 24, 40);
       g.drawString(rateS, 25, 41);
       g.drawString(rateS, 25, 39);
       g.drawString(rateS, 26, 40);
       g.drawString(renderRateS, 24, 55);
       g.drawString(renderRateS, 25, 56);
       g.drawString(renderRateS, 25, 54);
       g.drawString(renderRateS, 26, 55);

       g.setColor(Color.white);
       g.drawString(rateS, 25, 40);
       g.drawString(renderRateS, 25, 55);
   }

   /**
    * Can only push the end time later; if rendering is already off until T + 500 ms, a call at T
    * with 100 leaves it unchanged.
    */
   public void suspendRendering(int duration) {
      synchronized(stateLock){
          suspendUntil = Math.max(System.currentTimeMillis() + duration, suspendUntil);
      }
   }

   /**
    * Clears the suspension at once and asks for a frame, so the scene redraws without waiting for
    * the old end time.
    */
   public void resumeRendering() {
      synchronized(stateLock) {
          suspendUntil = 0;
      }
      repaint();
   }

   public Object getLock() {
      return stateLock;
   }
   
   private final boolean renderFrame(Graphics2D g) {
      // Paint listeners draw their background layer before the scene and their foreground layer
      // after the offscreen copy.
      for (Iterator u = paintListeners.iterator(); u.hasNext(); )
              ((ImageDrawer)u.next()).drawBackground(g, getWidth(), getHeight(), imageTracker);
       long time = nanoTime();
       boolean transChanged = false;
       Graphics2D g2 = g;
       getSize();
       // In offscreen mode the scene is drawn into an ARGB buffer sized to the view, which is
       // reallocated only when the view size differs from the buffer's.
       if(isOffscreen()) {
            if(offscreenImage == null || offscreenImage.getWidth() != viewWidth || 
                offscreenImage.getHeight() != viewHeight) {
                offscreenImage = new BufferedImage(viewWidth, viewHeight, BufferedImage.TYPE_INT_ARGB);
                offscreenGraphics = (Graphics2D)offscreenImage.getGraphics();
            }
            g2 = offscreenGraphics;
       }
       // Each frame gets a new context built from the current mouse position, button state, frame
       // time and viewState.
       RenderContext context = new RenderContext(g2, imageTracker, 
                 mouseX, mouseY, pressed, time, viewState, clipToParent);
       if (autoClip)
            context.setViewport(new Rectangle(viewWidth, viewHeight));
       // Level 0 holds the unscaled state and is restored in finally; level 1 holds the scaled
       // state and is restored after each item, so no item's transforms leak into the next.
       context.saveState(0);
      Cursor cursor = getCursorOverride();
      if (cursor != null)
          context.setCursor(cursor);
      // The whole item pass runs under stateLock, so adds and removes from other threads wait
      // until the frame is done; while suspended, nothing inside is drawn.
      synchronized (stateLock) {
         if (!isSuspended()) {
            renderStartTime = time;
            try {
               Font f = FontUtil.createFont(true, false, 12);
               applyDepthChanges();
               drawBackground(g2);
               float z = computeScale();
               context.scale(z, z);
               context.saveState(1);
               // One-element array used by renderItem to report whether any dependency in the
               // chain has running effects.
               boolean[] effectsPending = new boolean[1];
               for (MergedIterator u = newIterator(); u.hasNext();) {
                  effectsPending[0] = false;
                  SceneItem scr = u.next();
                  // Items whose isBusy is false are skipped but still pass through the level 1
                  // restore.
                  if (scr != null && scr.isBusy()) {
                     // When renderItem reports the item or its dependency finished or missing, the
                     // iterator removes it in place so later items in the same layer are still
                     // visited.
                     if (renderItem(context, false, scr, effectsPending)) {
                        u.removeLast();
                        scr = null;
                     }
                     else{
                        scr.render(context);
                        transChanged |= scr.hasEffects() || effectsPending[0];
                     }
                     // The overlay is drawn on the component's Graphics, not on g2. The colour is
                     // blue for a hit and green otherwise when the tail effect has positive alpha,
                     // and magenta or red when it does not; the fill uses alpha 64 and crosses
                     // mark the item's bounds.
                     if (debugMode && scr != null) {
                        g.setColor(Color.GRAY);
                        g.setStroke(new BasicStroke(1.0f));
                        boolean hit = scr.isHitBy(context);
                        Color color = hit ? Color.BLUE : Color.GREEN;
                        Transition effect = scr.getTailEffect();
                        boolean animated2 = effect != null && effect.alpha > 0;
                        if (!animated2)
                           color = (hit ? Color.MAGENTA : Color.RED);
                        g.setColor(new Color(color.getRed(), color.getGreen(),
                        color.getBlue(), 64));
                        g.fillRect(0, 0, scr.getWidth(), scr.getHeight());
                        g.setColor(color);
                        g.drawRect(0, 0, scr.getWidth(), scr.getHeight());
                        g.drawLine(0, 0, scr.getWidth(), scr.getHeight());
                        g.drawLine(0, scr.getHeight(), scr.getWidth(), 0);
                        if ((hit || !animated2) && scr.getLabel() != null) {
                           g.setFont(f);
                           g.drawString(scr.getLabel(), 2, 10);
                        }
                     }
                  }
                  context.restoreState(1);
               }
            }
            finally {
               // Clearing renderStartTime makes getRenderTime fall back to the live clock, and
               // swap advances the image generation that imageUpdate checks.
               renderStartTime = 0;
               context.restoreState(0);
               context.applyComposite();
               imageTracker.swap();
            }
             // The cursor chosen by items during the frame is applied only when the frame was
             // actually rendered.
             setCursor(context.getCursor());
         }
      }
        // With scaled set, the buffer is stretched to the parent's size; otherwise it is copied at
        // its own size.
        if(scaled) {
            Dimension s = getParent().getSize();
            g.drawImage(offscreenImage, 0, 0, s.width, s.height, null);
        } else if(isOffscreen()) {
            g.drawImage(offscreenImage, 0, 0, null);
        }
      if (context.isModified()) {
         viewState = context.getLabels();
         transChanged = true;
      }
      // Waiters are woken after every call, including suspended frames in which nothing was drawn.
      notifyFrame();
      boolean b = transChanged || context.isDirty();
      for (Iterator u = paintListeners.iterator(); u.hasNext(); )
              ((ImageDrawer)u.next()).drawForeground(g, getWidth(), getHeight(), imageTracker);
      return b;
   }

   private final void notifyFrame() {
       synchronized(frameLock) {
           frameLock.notifyAll();
       }
   }

    private final void applyDepthChanges() {
        // Only dynamic items are re-sorted, and only after markLayoutDirty; each item commits its
        // new depth before the sort so the sort sees the new values.
        if(layoutDirty) {
            layoutDirty = false;
            SceneItem[] elements = dynamicLayer.items;
            for(int u = 0, count = dynamicLayer.count; u < count; ++u)
                elements[u].commitDepth();
            dynamicLayer.sort();
        }
    }

    private final MergedIterator newIterator() {
     return new MergedIterator(staticLayer, dynamicLayer); 
   }

   private final Cursor getCursorOverride() {
       return cursor;
   }

   private final boolean isSuspended() {
      // Expects the caller to hold stateLock, since it clears an expired suspension as a side
      // effect.
      if (suspendUntil == 0)
         return false;
      if (System.currentTimeMillis() < suspendUntil)
         return true;
      suspendUntil = 0;
      return false;
   }

   private final void drawBackground(Graphics2D g2) {
       // Background priority: the bitmap unless it is Clock.NO_IMAGE, then the solid colour over
       // the component, then a two-colour gradient over the scaled view size; with none of these
       // nothing is filled.
       if (getDefaultBackground() != null && getDefaultBackground() != Clock.NO_IMAGE) {
           FontUtil.drawBitmap(g2, getDefaultBackground(), getBackgroundMode(),
               getWidth(), getHeight(), null, false, null);
       }
       else if (backgroundColor != null) {
          g2.setColor(backgroundColor);
          g2.fillRect(0, 0, getWidth(), getHeight());
       }
       else if (gradientColors != null && gradientColors.length >= 2)
           FontUtil.fillGradient(g2, (int)(viewWidth * computeScale()),
               (int)(viewHeight * computeScale()), gradientColors[0], gradientColors[1]);
   }

   /**
    * Returns true when the item must be removed. A non-null description names the item this one
    * depends on: if that name is not registered, or the named item reports done, the item goes
    * too. The named item's effects are applied to the context first, recursing up the chain with
    * animated true, and then the item's own effects.
    */
   private final boolean renderItem
         (RenderContext context, boolean animated,
          SceneItem item, boolean[] effectsPending) {
      String labelName = item.getDescription();
      if (labelName != null) {
         SceneItem namedItem = (SceneItem) itemsByName.get(labelName);
         if (namedItem == null)
            return true;
         if (renderItem(context, true, namedItem, effectsPending))
            return true;
      }
      if (item.isDone())
         return true;
      item.applyEffects(context, animated);
      effectsPending[0] |= item.hasEffects();
      return false;
   }

   private final float computeScale() {
      // Picks the smaller of the two ratios so the view keeps its aspect ratio: a component of 800
      // × 300 with a view of 400 × 200 gives 2.0 and 1.5, so the scale is 1.5.
      if (!scaleToFit)
         return 1.0f;
      Dimension d = getSize();
      float w = ((float) d.width) / viewWidth;
      float h = ((float) d.height) / viewHeight;
      return h < w ? h : w;
   }

   public void addItem(SceneItem item) {
      // The item is only queued; nothing is drawn or hit tested until fireItemAdded runs.
      synchronized(stateLock) {
          pendingItems.add(item);
      }
   }

   public void fireItemAdded() {
      synchronized(stateLock) {
          Vector list = pendingItems;
          // Each queued item is inserted unsorted and both layers are sorted once at the end. Here
          // item-added listeners are called while stateLock is still held.
          pendingItems = new Vector();
          for (int u = 0; u < list.size(); ++u) {
             insertItem((SceneItem) list.elementAt(u), false);
          }
          staticLayer.sort();
          dynamicLayer.sort();
      }
   }


   public void addItemNow(SceneItem item) {
      // Sorts the target layer at once, so the item takes its depth place before the next frame.
      insertItem(item, true);
   }

   /**
    * The layer is picked before the lock is taken. It depends only on isDynamic of the item.
    */
   private final void insertItem(SceneItem item, boolean sort) {
      ElementList targetList = layerFor(item);
      synchronized(stateLock) {
          // ElementList.add throws when the layer is full or when the item's description is not a
          // registered name; in that case no listener is told.
          targetList.add(item, sort);
          item.syncEffectTime();
          repaint();
      }
       // Listeners are told after the lock is released.
       notifyItemAdded(item);
   }

   public SceneItem getItemByName(String name) {
      return (SceneItem) itemsByName.get(name);
   }

    public List getItemsByNames(String[] names) {
        // Names with no registered item are skipped, and the list keeps the order of the names
        // given.
        List l = new ArrayList();
        for(int u = 0; u < names.length; ++u) {
            SceneItem sc = getItemByName(names[u]);
            if(sc != null)
                l.add(sc);
        }
        return l;
    }

   public boolean removeItem(SceneItem scr) {
      // Item-removed listeners are told, outside the lock, only when the item was actually in its
      // layer.
      ElementList elementList = layerFor(scr);
      boolean b;
      synchronized(stateLock) {
          b = elementList.remove(scr);
      }
       if(b) notifyItemRemoved(scr);
       return b;
   }

    private final ElementList layerFor(SceneItem item) {
        return item.isDynamic() ? dynamicLayer : staticLayer;
    }

    public boolean removeItemByName(String name) {
      // Returns true whenever the name is registered, even if the item was in neither layer.
      SceneItem scr = getItemByName(name);
      if (scr != null) {
         removeItem(scr);
         return true;
      }
      else {
         return false;
      }
   }
    
    public SceneItem createItem(String name) {
        return createNamedItem(name, null);
    }

    /**
     * Creates an OvalMarker registered under itemName but not yet placed in any layer. Registering
     * the name first is what lets items whose description is that name pass the check in
     * ElementList.add.
     */
    public SceneItem createNamedItem(String itemName, String description) {
        OvalMarker i = new OvalMarker(itemName);
        i.setDescription(description);
        i.setContainer(this);
        itemsByName.put(itemName, i);
        return i;
    }

    public void removeItemByNameAlias(String itemName) {
      removeItemByName(itemName);
   }

   public void removeItemsNamed(String s) {
      // Removes every item in either layer whose description equals s.
      synchronized(stateLock) {
          staticLayer.removeNamed(s);
          dynamicLayer.removeNamed(s);
      }
   }

   public void removeAll() {
       // Focus is cleared first; each layer then drops the names of its items' descriptions, and
       // finally the whole name map is cleared, including names registered without an item in a
       // layer.
       synchronized(stateLock) {
           clearFocus();
           staticLayer.clear();
           dynamicLayer.clear();
           itemsByName.clear();
       }
   }

   public boolean isFocusTraversable() {
      return true;
   }

   public void mouseClicked(MouseEvent e) {
      routeToSecondary(e);
   }

   public void mouseEntered(MouseEvent e) {  
      routeToSecondary(e);
   }

   public void mouseExited(MouseEvent e) {
      // Moving the pointer to Integer.MIN_VALUE puts it outside every item for the next render's
      // hit tests.
      clearMousePosition();  
      routeToSecondary(e);
   }

   public void mousePressed(MouseEvent e) {
      pressed = true;
      dragged = false;
      pressPoint = e.getPoint();
      // Items are gathered topmost first; with singleSelect only the topmost stays selected. That
      // item takes the focus and receives the press.
      selectedItems = findItemsAt(e.getX(), e.getY(), defaultFilter);
      if (!selectedItems.isEmpty()) {
         SceneItem scr = (SceneItem) selectedItems.get(0);
         if(singleSelect) {
             selectedItems.clear();
             selectedItems.add(scr);
         }
          focusItem(scr);
         scr.dispatchMouseEvent(e);
      }
      repaint();
      routeToSecondary(e);
   }

   public void mouseReleased(MouseEvent e) {
      // pressed is cleared first, so the queued copy is a MOUSE_MOVED event; once posted after the
      // next paint it reaches mouseMoved and re-runs hover tracking.
      boolean wasPressed = pressed;
      pressed = false;
      queueMouseEvent(e);
      Vector v = findItemsAt(e.getX(), e.getY(), defaultFilter);
      if (v != null && v.size() > 0) {
          if(!actionListeners.isEmpty()) {
              // Walks the items under the release point topmost first; the first one that was also
              // under the press fires one ActionEvent carrying its user data as a string, and
              // setting u to the size ends the walk.
              for (int u = 0; u < v.size(); ++u) {
                 SceneItem scr = (SceneItem) v.get(u);
                 if (selectedItems.contains(scr)) {
                     u = v.size();
                     Object o = scr.getUserData();
                     if(o != null) {
                         ActionEvent evt = new ActionEvent(scr, 
                         0, o.toString(),
                         e.getWhen(), e.getModifiers());
                         for(Iterator i = actionListeners.iterator(); i.hasNext();) {
                             ((ActionListener)i.next()).actionPerformed(evt);
                         }
                     }
                 }
              }
          }
          SceneItem scr = (SceneItem) v.get(0);
          scr.setAltCursor(false);
          // When a drag started on a different hovered item, that item gets the release and hover
          // moves to the item under the pointer, sending only the exit and enter events.
          if (wasPressed && mouseOverItem != null && mouseOverItem != scr) {
              mouseOverItem.dispatchMouseEvent(e);
              updateHover(e, scr, false);
          }
          else {
              scr.dispatchMouseEvent(e);
          }
      }
      else if (wasPressed && mouseOverItem != null) {
          mouseOverItem.setAltCursor(false);
          mouseOverItem.dispatchMouseEvent(e);
      }
      // The press selection ends with every release.
      selectedItems.removeAllElements();
      repaint();
      routeToSecondary(e);
   }

   public void mouseWheelMoved(MouseWheelEvent e) {
      queueMouseEvent(e);
      // Only the topmost item accepted by wheelFilter gets the wheel event.
      Vector v = findItemsAt(e.getX(), e.getY(), wheelFilter);
      if (v != null && !v.isEmpty()) {
         SceneItem scr = (SceneItem) v.get(0);
         scr.dispatchMouseEvent(e);
      }
      routeToSecondary(e);
   }

   private final void queueMouseEvent(MouseEvent e) {
       boolean buttonDown = pressed;
       MouseEvent evt;
       // Builds a MOUSE_DRAGGED or MOUSE_MOVED copy depending on the current button state; if the
       // constructor that takes screen coordinates throws, the shorter form without them is used.
       try {
           evt = new MouseEvent((Component)e.getSource(),
                              (buttonDown ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_MOVED),
                              e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
                               e.getXOnScreen(), e.getYOnScreen(),
                               e.getClickCount(), e.isPopupTrigger(), e.getButton());                              
       }catch(Exception ex) {    
       evt = new MouseEvent((Component)e.getSource(),
                              (buttonDown ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_MOVED),
                              e.getWhen(), e.getModifiers(), e.getX(), e.getY(),                       
                               e.getClickCount(), e.isPopupTrigger(), e.getButton());                              
       }    
       pendingEvents.add(evt);
   }

   
   public void mouseDragged(MouseEvent e) {
      // Drag events are ignored until a press was seen inside the canvas.
      if(!pressed)
        return;
      // Dragging starts only once the pointer is more than 5 pixels from the press point: a move
      // from (0, 0) to (3, 4) is exactly 5.0 and does not count yet.
      if(!dragged && pressPoint.distance(e.getPoint()) > 5.0){
         dragged = true;
      }    
      if (dragged) {
         trackMouse(e);
		 routeToSecondary(e);
	  }
   }

   public void mouseMoved(MouseEvent e) {
      trackMouse(e);
      routeToSecondary(e);
   }

   private final void trackMouse(MouseEvent e) {
      // While the button is held over a selection, hover stays on the topmost selected item
      // instead of following a fresh hit test.
      Vector v = selectedItems;
      if (!pressed || selectedItems == null || selectedItems.isEmpty())
         v = findItemsAt(e.getX(), e.getY(), defaultFilter);
      updateHoverTo(e, v.isEmpty() ? null : (SceneItem) v.get(0));
      setMousePosition(e);
   }

   private final void updateHoverTo(MouseEvent e, SceneItem hoverItem) {
      updateHover(e, hoverItem, true);
   }
   
   private final void updateHover(MouseEvent e, SceneItem hoverItem, boolean active) {
      // Changing hover sends a synthetic MOUSE_EXITED to the old item and then a MOUSE_ENTERED to
      // the new one; each is created with the canvas as source and then given the original event's
      // source.
      if (mouseOverItem != null && mouseOverItem != hoverItem) {
          MouseEvent evt = new MouseEvent(this, MouseEvent.MOUSE_EXITED,
              e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(),
              e.isPopupTrigger());
          evt.setSource(e.getSource());
          mouseOverItem.setAltCursor(false);
          notifyHover(mouseOverItem, evt);
          mouseOverItem.dispatchMouseEvent(evt);
          mouseOverItem = null;
      }
      if (mouseOverItem == null && hoverItem != null) {
          MouseEvent evt = new MouseEvent(this, MouseEvent.MOUSE_ENTERED,
              e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(),
              e.isPopupTrigger());
          evt.setSource(e.getSource());
          notifyHover(hoverItem, evt);
          hoverItem.dispatchMouseEvent(evt);
          mouseOverItem = hoverItem;
      }
       // With active set, the hovered item also gets the original event, and its alternate cursor
       // is on only for drag events.
       if (hoverItem != null && active) {
           hoverItem.setAltCursor(e.getID() == MouseEvent.MOUSE_DRAGGED);
           hoverItem.dispatchMouseEvent(e);
       }
   }
   
	private final void routeToSecondary(MouseEvent e) {
		if(secondaryComponent != null) {
			boolean wasOverItem = overItem;
			// Any item counts here, with no filter applied, so events over items that
			// defaultFilter rejects are not forwarded either.
			overItem = hasItemAt(e.getX(), e.getY());
			if(!overItem) {
               // The original event is retargeted at the secondary component, and its source stays
               // changed for any later handling of the same event.
               e.setSource(secondaryComponent);
				secondaryComponent.dispatchEvent(e);
			}
			// Hover on the secondary component is toggled only when the pointer crosses an item
			// edge, not on every event.
			if(!overItem && wasOverItem) {       
               if (secondaryComponent instanceof FontUtil)
                  ((FontUtil) secondaryComponent).exitHover();
               else if (secondaryComponent instanceof HoverHost)
                  ((HoverHost)secondaryComponent).getHoverTarget().exitHover();
			}
			if(overItem && !wasOverItem) {
               if (secondaryComponent instanceof FontUtil)
                  ((FontUtil) secondaryComponent).enterHover();
               else if (secondaryComponent instanceof HoverHost)
                  ((HoverHost)secondaryComponent).getHoverTarget().enterHover();
			}
		}   
	}
    
    public void setSecondaryComponent(Component c) {
        secondaryComponent = c;
    }
    
	private final void notifyHover(SceneItem item, MouseEvent e) {
       // On enter, the hovered item's parent is added to the canvas if it has no container and
       // gets one shape effect; on exit it gets the other.
       SceneItem parent = item.getParent();
       if (parent != null) {
          if (e.getID() == MouseEvent.MOUSE_ENTERED) {
             if(parent.getContainer() == null)
                addItemNow(parent);
             parent.getProgress();
             parent.addEffect(new DefaultShapeTransform(100, -1, false));
          }
          else if (e.getID() == MouseEvent.MOUSE_EXITED) {
             parent.addEffect(new DefaultShapeTransform(100, 0, false));
          }
       }
   }
   
   public Vector findItemsAtPosition(int x, int y) {
      // Same hit test with no filter, so items without user data are included.
      return findItemsAt(x, y, null);
   }

   public Vector findItemsAt(int x, int y, ItemFilter filter) {
      Vector v = new Vector();
      synchronized(stateLock) {
         for (MergedIterator u = newIterator(); u.hasNext();) {
            SceneItem scr = u.next();
            if (filter != null && !filter.accepts(scr))
               continue;
            if (scr.containsPoint(x, y))
               v.add(scr);
         }
      }
      // The iterator yields items in drawing order; reversing puts the last-drawn item, which is
      // on top, first.
      Collections.reverse(v);
      return v;
   }
	
   public boolean hasItemAt(int x, int y) {
	  // Stops at the first item containing the point and applies no filter.
	  synchronized(stateLock) {
         for (MergedIterator u = newIterator(); u.hasNext();) {
            SceneItem scr = u.next();
            if (scr.containsPoint(x, y))
               return true;
         }
	  }
      return false;
	}
	
   
   /**
    * Unlike the hit tests, the result stays in drawing order and is not reversed.
    */
   public Vector findItems(ItemFilter filter) {
      Vector v = new Vector();
      synchronized(stateLock) {
         for (MergedIterator u = newIterator(); u.hasNext();) {
            SceneItem scr = u.next();
            if (filter != null && !filter.accepts(scr))
               continue;
            v.add(scr);
         }
      }
      return v;
   }

   public Vector getItemsNamed(String label) {
       Vector v = new Vector();
       synchronized(stateLock) {
           for (MergedIterator u = newIterator(); u.hasNext();) {
              SceneItem scr = u.next();
              // A null label matches items without a description; otherwise descriptions must be
              // equal. The result is topmost first.
              if(label == null && scr.getDescription() == null)
                  v.add(scr);
              else if(label != null && label.equals(scr.getDescription()))
                 v.add(scr);
          }
       }
       Collections.reverse(v);
       return v;
   }
   
    public Vector findItemsWithValue(int x, int y) {
    Vector v = new Vector();
    synchronized(stateLock) {
        for (MergedIterator u = newIterator(); u.hasNext();) {
           SceneItem scr = u.next();
           // Only items carrying user data are collected, topmost first.
           if(scr.getUserData() != null && scr.containsPoint(x, y))
                v.add(scr);
               
        }
    }
    Collections.reverse(v);
    return v;
    }

    
   public Vector findItemsAtPoint(int x, int y) {
      return findSortedItemsAt(x, y, null);
   }

   public Vector findSortedItemsAt(int x, int y, Object value) {
      // Keeps items whose user data equals value, or whose user data is null when value is null,
      // and sorts them by DistanceComparator from (x, y) when there is more than one.
      Vector v = findItemsAt(x, y, new ValueFilter(value));
      if (v.size() > 1)
         Collections.sort(v, new DistanceComparator(x, y));
      return v;
   }
   
   private final void setMousePosition(MouseEvent e) {
      mouseX = e.getX();
      mouseY = e.getY();
      repaint();
   }

   private final void clearMousePosition() {
      mouseX = Integer.MIN_VALUE;
      mouseY = Integer.MIN_VALUE;
      repaint();
   }

   /**
    * Overloads fill in plain style and multi-line editing.
    */
   public TextBox addTextBox(int depth, String name, 
             String text, int fontSize, int width, int height, Transition overlay,
                 boolean focus) {
      return addTextBox(depth, name, text, fontSize, width, height, overlay,
              focus, false, false);
   }

   public TextBox addTextBox(int depth, String name, String text, int fontSize,
                           int width, int height, Transition overlay, 
                              boolean focus, boolean bold, boolean italic) {
        return addTextBox(depth, name, text, fontSize, width, height, overlay,
                focus, bold, italic, false);
   }

   public TextBox addTextBox(int depth, String name,
                           String text, int fontSize,
                           int width, int height,
                           Transition overlay, boolean focus,
                           boolean bold, boolean italic, boolean single) {
      BorderedWidget box = null;
      TextBox tb;
      // single picks StaticText, otherwise EditableText; the text box is wrapped in a
      // BorderedWidget at the given depth and shown at once.
      if(single)
          tb = new StaticText(text, this);
      else
           tb = new EditableText(text, this);
      tb.setText(text);
      tb.setFont(FontUtil.createFont(bold, italic, fontSize));
      box = new BorderedWidget(depth, this, name, width, height, (Component)tb);
       box.addEffect(overlay);
       box.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
       addItemNow(box);
       // The new box takes the focus when nothing holds it or when focus is true. The text box is
       // returned, not the widget around it.
       if (focusedItem == null || focus)
          focusItem(box);
       return tb;
   }
   
   public void clearFocus() {
       // The focused item is detached before the reference is dropped.
       if(focusedItem != null) {
           focusedItem.onDetach();
           focusedItem = null;
       }
   }
   
   public void focusItem(SceneItem item) {
      // Only transparent items take the item focus, and re-focusing the current item does nothing.
      // The old item is detached first, and the new item's component gets a synthetic FOCUS_GAINED
      // through the KeyboardFocusManager.
      if (item.isTransparent() && item != focusedItem) {
            if (focusedItem != null)
           focusedItem.onDetach();
         focusedItem = item;
            focusedItem.onAttach();
            Component c = item.getComponent();
            if (c != null) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().
                     dispatchEvent(new FocusEvent(c, FocusEvent.FOCUS_GAINED));
            }
      }
      // The canvas asks for keyboard focus even when the item cannot take the item focus.
      requestFocus();
   }

   public boolean canFocus(SceneItem item) {
      // Reads as (focusEnabled and nothing focused) or item already focused, so with focusEnabled
      // false the focused item itself still returns true.
      return focusEnabled && focusedItem == null || focusedItem == item;
   }

   public void setFocusEnabled(boolean b) {
      focusEnabled = b;
   }

   public SceneItem getFocusedItem() {
      return focusedItem;
   }

   public boolean isFocused(SceneItem item) {
      return item != null && focusedItem == item;
   }

   public Component getFocusedComponent() {
       return focusedItem != null ? focusedItem.getComponent() : null;
   }
   
   public void collectObservers(Set set) {
      // Gathers observers from the background bitmap and then from every item in both layers.
      SceneItem.collectOneInto(set, getDefaultBackground());
      for (MergedIterator u = newIterator();u.hasNext();) {
         Animated animated = u.next();
         if (animated != null && animated instanceof Animated) {
            animated.collectObservers(set);
         }
      }
   }

   public void playSound(AudioClip clip, long delay, String id) {
      // The delay is in milliseconds and becomes an absolute nanosecond time: a delay of 250 gives
      // now + 250,000,000.
      audioPlayer.enqueue(new SoundAction
            (clip, nanoTime() + 1000000L * delay, id));
   }

   public void playSoundWith(AudioClip clip, long delay, String id, Checkable predicate) {
       // A null predicate plays the sound without any gate.
       if(predicate == null)
           playSound(clip, delay, id);
       else
           audioPlayer.enqueue(new GatedSound(clip, nanoTime() + 1000000L * delay, id, predicate));
   }

   public void playNamedSound(String soundId) {
      audioPlayer.play(soundId);
   }

   public void clearAudio() {
       audioPlayer.clear();
   }

   public SoundQueue getAudioPlayer() {
      return audioPlayer;
   }

   public void repaint() {
       // When repaintScheduler is null, as it is during the superclass constructor before field
       // initialisers run, invoke asks Swing directly.
       if(renderTarget != null) {
           renderTarget.repaint();
       }
       else if(repaintScheduler == null)
           invoke();
       else
           repaintScheduler.request();
   }

   public void setFixedSize(int width, int height) {
      // Pins minimum, maximum, preferred and current size to the same value so layout managers
      // cannot resize the canvas.
      setMinimumSize(new Dimension(width, height));
      setMaximumSize(new Dimension(width, height));
      setPreferredSize(new Dimension(width, height));
      setSize(new Dimension(width, height));
   }

   public void setScaleToFit(boolean b) {
      scaleToFit = b;
   }

   public ResourceLoader getHost() {
      return host;
   }

   public long getRenderTime() {
      // Inside a frame every caller sees the same frame start time; between frames it is the live
      // clock.
      long l = renderStartTime;
      return l != 0 ? l : nanoTime();
   }
   
   public void layoutItems(List items, int startX, int startY, int axis, int spacing) {
       // Lays items out with no animation time and with half-widths included.
       layoutItems(items, startX, startY, axis, spacing, 0, false);
   }
   public void layoutItems(List items, int startX, int startY, int axis, int spacing,
       int duration, boolean abutting) {
       layoutItems(items, startX, startY, axis, spacing, duration, abutting, null, false);
   }
      public void layoutItems(List items, int startX, int startY, int axis, int spacing,
       int duration, boolean abutting, Transition.Easing easeOut) {
       layoutItems(items, startX, startY, axis, spacing, duration, abutting, easeOut, false);
   }
   /**
    * Axis 0 steps along increasing x, 1 along decreasing x, 2 along decreasing y and 3 along
    * increasing y; any other value leaves every item at the start point. Each item gets a
    * Transition, or a shape transform when shape is set, toward startX + x, startY + y.
    */
   public void layoutItems(List items, int startX, int startY, int axis, int spacing,
       int duration, boolean abutting, Transition.Easing easeOut, boolean shape) {
       int x = 0;
       int y = 0;
       SceneItem prev = null;
       for(int u = 0; u < items.size(); ++u) {
           SceneItem item = (SceneItem)items.get(u);
           if(axis == 0) {
               // Steps are centre to centre: with spacing 10 and widths 30 then 20, the second
               // centre is 15 + 10 + 10 = 35 past the first. With abutting set, only the spacing
               // is added.
               x += prev != null ? (abutting ? 0 : Math.ceil(prev.getWidth() / 2.0)) +
                   spacing + (abutting ? 0 : Math.floor(item.getWidth() / 2.0)) : 0;
           }
           else if(axis == 1){
               x -= prev != null ? (abutting ? 0 : Math.floor(prev.getWidth() / 2.0)) +
                   spacing + (abutting ? 0 : Math.ceil(item.getWidth() / 2.0)) : 0;
           }
           else if(axis == 2) {
               y -= prev != null ? (abutting ? 0 : Math.floor(prev.getHeight() / 2.0)) +
                   spacing + (abutting ? 0 : Math.ceil(item.getHeight() / 2.0)) : 0;
           }
           else if(axis == 3) {
               y += prev != null ? (abutting ? 0 : Math.ceil(prev.getHeight() / 2.0)) +
                   spacing + (abutting ? 0 : Math.floor(item.getHeight() / 2.0)) : 0;
           }
           Transition t;
           if(shape) {
               t = new DefaultShapeTransform(duration, startX + x, startY + y);
           }
           else {
               t = new Transition(duration, startX + x, startY + y,
                    1.0f, 0.0f, -1, false);
           }
           t.setEasing(easeOut);
           item.getProgress();
           item.addEffect(t);
           prev = item;
       }
   }
     
   public void addComponents(Component[] c) {
       // Each component is wrapped under a name made from a fixed prefix and its identity hash,
       // which removeComponents rebuilds to find it.
       for(int u = 0; u < c.length; ++u) {
           Component com = c[u];
           com.setVisible(true);
           Rectangle b = com.getBounds();
           String name = StringTable.get(7130) + System.identityHashCode(c[u]);
           SceneItem comp;
           if(com instanceof FontUtil) {
               // Components that are FontUtil instances get a ZoomableViewPanel with wheel zoom;
               // others get a BorderedWidget and are moved to (0, 0) inside it at the same size.
               comp = new ZoomableViewPanel(defaultZ, getHost(), this, name, b.width, b.height, (FontUtil) com);
               ((ZoomableViewPanel)comp).enableWheelZoom();
           }
           else {
               comp = new BorderedWidget(defaultZ, this, name, b.width, b.height, com);
               Rectangle r = new Rectangle(b);
               r.x = 0;
               r.y = 0;
               com.setBounds(r);
           }
           // The item is placed at the centre of the component's old bounds: bounds (100, 50, 40,
           // 20) give (120, 60).
           comp.addEffect(new Transition(b.x + b.width / 2, b.y + b.height / 2));
           addItemNow(comp);
       }
   }
   
   public Dimension getViewSize() {
       return new Dimension(viewWidth, viewHeight);
   }
   
   public Container getContainer() {
       return this;
   }
   
   public LayoutEngine getLayoutEngine() {
       return layoutEngine;
   }
   
   public void removeComponents(Component[] c) {
       // Rebuilds the same identity-hash names addComponents used; components that were never
       // added match nothing.
       for(int u = 0; u < c.length; ++u) {
           removeItemByName(StringTable.get(7130) + System.identityHashCode(c[u]));
       }
       repaint();
   }
   
    public void setCursorOverride(Cursor c) {
        cursor = c;
    }
   
   public void invoke() {
      // Bypasses the scheduler and render target and goes straight to Swing's repaint.
      super.repaint();
   }
   
   public void markLayoutDirty() {
      // Only marks the layer; the re-sort happens on the render thread at the start of the next
      // frame.
      synchronized(stateLock) {
         layoutDirty = true;
      }
      repaint();
   }
   
    public void waitFrame(long timeout) {
        synchronized(frameLock) {
            try {
                // Returns after the next frame ends or after timeout milliseconds, where 0 waits
                // with no limit; an interrupt ends the wait and the interrupt flag is set again.
                frameLock.wait(timeout);
            }
            catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    protected void processMouseEvent(MouseEvent evt) {
        if(scaled) {
            // Maps component pixels to view units with integer division: with a view 400 wide on
            // an 800-pixel component, x 600 becomes 300.
            evt = scaleMouseEvent(evt, evt.getX() * viewWidth / getWidth(),
                evt.getY() * viewHeight / getHeight());
            super.processMouseEvent(evt);
        }
        else {
            super.processMouseEvent(evt);
        }
    }
    
    protected void processMouseMotionEvent(MouseEvent evt) {
        if(scaled) {
            evt = scaleMouseEvent(evt, evt.getX() * viewWidth / getWidth(),
                evt.getY() * viewHeight / getHeight());
            super.processMouseMotionEvent(evt);
        }
        else {
            super.processMouseMotionEvent(evt);
        }
    }
    
    protected void processMouseWheelEvent(MouseWheelEvent evt) {
        if(scaled) {
            evt = scaleWheelEvent(evt, evt.getX() * viewWidth / getWidth(),
                evt.getY() * viewHeight / getHeight());
            super.processMouseWheelEvent(evt);
        }
        else {
            super.processMouseWheelEvent(evt);
        }
    }
   
   private final MouseEvent scaleMouseEvent(MouseEvent evt, int x, int y) {
       MouseEvent e;
       try {
           // Copies the event with new coordinates; if the constructor taking screen coordinates
           // throws, the shorter form is used.
           e = new MouseEvent((Component)evt.getSource(), evt.getID(),
               evt.getWhen(), evt.getModifiers(), x, y,
               evt.getXOnScreen(), evt.getYOnScreen(), evt.getClickCount(),
               evt.isPopupTrigger(), evt.getButton());                              
       }catch(Throwable ex) {    
           e = new MouseEvent((Component)evt.getSource(), evt.getID(),
               evt.getWhen(), evt.getModifiers(), x, y,
               evt.getClickCount(), evt.isPopupTrigger(), evt.getButton());
       } 
       return e;
   }
   
   private final MouseWheelEvent scaleWheelEvent(MouseWheelEvent evt, int x, int y) {
       MouseWheelEvent e;
       try {
           // Same copy for wheel events, keeping scroll type, amount and rotation.
           e = new MouseWheelEvent((Component)evt.getSource(), evt.getID(),
               evt.getWhen(), evt.getModifiers(), x, y,
               evt.getXOnScreen(), evt.getYOnScreen(), evt.getClickCount(),
               evt.isPopupTrigger(), evt.getScrollType(),
               evt.getScrollAmount(), evt.getWheelRotation());                              
       }catch(Throwable ex) {    
           e = new MouseWheelEvent((Component)evt.getSource(), evt.getID(),
               evt.getWhen(), evt.getModifiers(), x, y,
               evt.getClickCount(), evt.isPopupTrigger(), 
               evt.getScrollType(), 
               evt.getScrollAmount(), evt.getWheelRotation());                              
       }    
       return e;
   }
   
   public void setClipToParent(boolean b) {
       clipToParent = b;
   }
     
	public String getText() {
		// While a text editor item has the focus, the raw text is returned.
		if(isTextEditing()) {
			return super.getText();
		}
		String text = super.getText();
		int caretPos = getCaretPosition();
		int sStart = getSelectionStart();
		int sEnd = getSelectionEnd();
		boolean caretAtStart = caretPos == sStart;
		boolean changed = false;
		Pattern p = Pattern.compile(StringTable.get(7108)); 
		// Each match of the tag pattern found before the selection start lowers that bound by one,
		// and the same is done for the end. getText therefore moves the selection as a side
		// effect.
		if(sStart > 0) {
			Matcher m = p.matcher(text.substring(0, sStart));
			int start = 0;
			while(m.find(start)) {
				--sStart;
				start = m.end();
				changed = true;
			}
		}
		if(sEnd > 0) {
			Matcher m = p.matcher(text.substring(0, sEnd));
			int start = 0;
			while(m.find(start)) {
				--sEnd;
				start = m.end();
				changed = true;
			}
		}
		if(changed) {
			// The caret is put back on the side it started on: it is set at the end and moved to
			// the start so it stays at the start.
			if(caretAtStart) {             
                setCaretPosition(sEnd);
               moveCaretPosition(sStart);
			}
			else {
				select(sStart, sEnd);
			}
		}
		return stripTags(text);
	}
	
	
	public void setText(String text) {
		// Tags are stripped unless a text editor item has the focus.
		if(!isTextEditing()) {
			text = stripTags(text);
		}
		super.setText(text);
	}
		
	public String stripTags(String val) {
      if(val == null)
        return null;
	  return val.replaceAll(StringTable.get(7108), "");
	}
	
	private final boolean isTextEditing() {
		// Text editing means the focused item is an InlineTextEditor, or a BorderedWidget holding
		// a ScrollPanel.
		return focusedItem instanceof InlineTextEditor ||
			(focusedItem instanceof BorderedWidget &&
			((BorderedWidget)focusedItem).getComponent() instanceof ScrollPanel);
	}

	
	public boolean isDebugMode() {
		return debugMode;
	}
	
	public void setDebugMode(boolean b) {
		debugMode = b;
	}
	
    public void shiftBelow(SceneItem scr, int yShift, boolean up, boolean shiftThis) {
        // Moves items sharing scr's description whose top edge lies below a boundary. Down: scr at
        // 100 with height 40 gives a boundary of 120, so an item at 150 with height 20 (top 140)
        // moves to 150 + yShift. Up: the boundary sits two pixels above scr's own top, so scr
        // itself also passes the test.
        int yTarget = scr.getLastEffect().posY;
        int boundaryY = up ? yTarget - (scr.getHeight() / 2) - 2 :
            yTarget + (scr.getHeight() / 2);    
        Vector v = getItemsNamed(scr.getDescription());
        for(int u = 0; u < v.size(); ++u) {
            SceneItem item = (SceneItem)v.get(u);
            Transition t = item.getLastEffect();
            if(t.posY - item.getHeight() / 2 > boundaryY) {
                item.addEffect(new DefaultShapeTransform(Integer.MAX_VALUE, t.posY + yShift));
            }
        }
        // shiftThis moves scr by half the shift from its target position.
        if(shiftThis) {
            scr.addEffect(new DefaultShapeTransform(Integer.MAX_VALUE, yTarget + yShift / 2));
        }
    }
    	
    public void setOffscreenRendering(boolean b) {
        offscreenRendering = b;
    }
    
    public boolean isOffscreen() {
       // Offscreen drawing is used when requested or whenever scaling is on.
       return offscreenRendering || scaled;
    }
    
    public ItemFilter getDefaultFilter() {
       return defaultFilter;
    }
    
    public void setWheelFilter(ItemFilter f) {
       wheelFilter = f;
    }
    
    public void setSingleSelect(boolean b) {
        singleSelect = b;
    }

    public boolean isFocusedComponent(Component c) {
        // Matches the component wrapped by the focused BorderedWidget or ZoomableViewPanel; any
        // other focused item gives false.
        if(focusedItem instanceof BorderedWidget) {
            return ((BorderedWidget)focusedItem).getComponent() == c;
        }
        else if(focusedItem instanceof ZoomableViewPanel) {
            return ((ZoomableViewPanel)focusedItem).getCanvas() == c;
        }
        return false;
    }
    
    public Component getRenderComponent() {
       // The component that receives repaints: the render target if one is set, otherwise the
       // canvas.
       return renderTarget != null ? renderTarget : this;
    }
    
    public void setRenderTarget(Component c) {
       renderTarget = c;
    }
    
    public Point getComponentLocation(Component c) {
        // Returns the target position of the first item wrapping c, or null when no item wraps it.
        Vector v = findItems(new ComponentFilter(c));
        if(v.isEmpty())
            return null;
        Transition t = ((SceneItem)v.get(0)).getTailEffect();
        return new Point(t.posX, t.posY);
    }
    
    public void setBackgroundImage(String url) {
        // Loads through the host with a fixed prefix; null removes the background image.
        background = url == null ? null : host.loadBitmap(StringTable.get(1937) + url);
    }
    
    public Bitmap getDefaultBackground() {
       return background;
    }

    public void setBackgroundMode(int mode) {
        backgroundMode = mode;
    }

    public int getBackgroundMode() {
        return backgroundMode;
    }

    private final void notifyItemAdded(SceneItem item) {
        // Listeners are copied to an array first, and null entries are skipped.
        RenderListener[] l = (RenderListener[])listeners.toArray(new RenderListener[0]);
        for(int u = 0; u < l.length; ++u)
            if(l[u] != null)
                l[u].onItemAdded(item);
    }
    
    private final void notifyItemRemoved(SceneItem item) {
        RenderListener[] l = (RenderListener[])listeners.toArray(new RenderListener[0]);
        for(int u = 0; u < l.length; ++u)
            if(l[u] != null)
                l[u].onItemRemoved(item);
    }
    
    public void addRenderListener(RenderListener l) {
        listeners.add(l);
    }

    public void addPaintListener(ImageDrawer l) {
       paintListeners.add(l);
    }
	
   /**
    * Tracks which images were used in recent frames so image loading keeps sending updates only
    * while the image is still drawn. Both maps hold images weakly, so tracking does not keep an
    * image alive.
    */
   class ImageTracker implements ImageObserver, Host {
      private final List observers = new ArrayList();
      private volatile Map current = Collections.synchronizedMap(new WeakHashMap());
      private volatile Map next = Collections.synchronizedMap(new WeakHashMap());
      private Integer currentGen = new Integer(1);
      private Integer nextGen = new Integer(2);

      public void track(Image image) {

         // Images are stamped with the next generation in both maps, so an image drawn during this
         // frame stays current after the following swap.
         if (image != null) {
            next.put(image, nextGen);
            current.put(image, nextGen);
         }
      }
      
        public void trackBitmap(Bitmap image) {
            if(image != null) {
               track(image.getImage());
            }
        }

      /**
       * Called once per rendered frame: the next map becomes current and both generation counters
       * advance by one.
       */
      public void swap() {
         Map tmp = current;
         current = next;
         clearMap(tmp);
         next = tmp;
         currentGen = nextGen;
         nextGen = new Integer(currentGen.intValue() + 1);
      }

      private final void clearMap(Map map) {
      }

      public boolean imageUpdate
            (Image img, int infoflags, int x, int y, int width, int height) {
         // Returning false tells the image producer to stop; that happens on abort or error, or
         // when the image was last drawn before the current generation.
         if ((infoflags & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0)
            return false;
         repaint();
         try{
         for (int u = 0; u < observers.size(); ++u) {
            ((ImageObserver) observers.get(u)).imageUpdate
            (img, infoflags, x, y, width, height);
         }
         }catch(ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
         }
         // Traced: drawn in a frame where nextGen is 2, the image holds 2; after that frame's swap
         // currentGen is 2, so updates continue. After one more frame without drawing, currentGen
         // is 3 and the image stops getting updates.
         Integer num = (Integer) current.get(img);
         return num != null && num.intValue() >= currentGen.intValue();
      }

      public void addObserver(ImageObserver observer) {
         observers.add(observer);
      }

        public ImageObserver observerFor(Bitmap image) {
            track(image.getImage());
            return this;
        }
   }

   /**
    * Matches items whose user data is the same object as value or equals it; a null value matches
    * only null user data.
    */
   private static class ValueFilter implements ItemFilter {
      private final Object value;

      public ValueFilter(Object value) {
         this.value = value;
      }

      public boolean accepts(Object o) {
         if (o instanceof SceneItem) {
            Object u = ((SceneItem) o).getUserData();
            return u == value || value != null && value.equals(u);
         }
         return false;
      }
   }


   /**
    * Fixed-size array of items kept in natural order by Arrays.sort, so items must be mutually
    * comparable. Entries past count are null.
    */
   private class ElementList {
      private SceneItem[] items;
      private int count;

      public ElementList(int maxObjects) {
         items = new SceneItem[maxObjects];
      }

      public void clear() {
         // Drops the name of each item's description before clearing its slot.
         for (int u = 0; u < count; ++u) {
            String name = items[u].getDescription();
            if (name != null)
               itemsByName.remove(name);
            items[u] = null;
         }
         count = 0;
      }

      final void removeNamed(String n) {
         for (int u = 0; u < count; ++u) {
            String lbl = items[u].getDescription();
            if (lbl != null && lbl.equals(n)) {
                  // The index is stepped back after a removal so the entry that slid into the
                  // freed slot is checked too.
                  removeAt(u--);
            }
         }
      }

      final boolean remove(SceneItem item) {
         for (int u = 0; u < count; ++u) {
            if (items[u] == item) {
               removeAt(u);
               return true;
            }
         }
         return false;
      }

      /**
       * Shifts later entries down one slot, nulls the old last slot, clears the focus if the item
       * held it, and then detaches the item.
       */
      private final void removeAt(int u) {
         SceneItem item = items[u];
         if (item.getLabel() != null)
            itemsByName.remove(item.getLabel());
         if (u < count - 1)
            System.arraycopy(items, u + 1, items, u, count - 1 - u);
         items[count - 1] = null;
         --count;
         // The focused item is detached and loses the focus.
         if (item == focusedItem)
            clearFocus();
         item.setContainer(null);
         item.onIdle();
      }

      public void add(SceneItem scr, boolean sort) {
         // Fails when the layer is full or when the item's description is not already a registered
         // name.
         if (isFull())
            throw new RuntimeException(StringTable.get(7338) + count);
         if (scr.getDescription() != null && !itemsByName.containsKey(scr.getDescription()))
            throw new RuntimeException(
                                     StringTable.get(7358) + scr.getDescription() + StringTable.get(7376) + scr.getLabel() + StringTable.get(7391));
         scr.setContainer(Canvas.this);
         items[count++] = scr;
         if (sort)
            sort();
         // The item becomes findable by name under its label.
         if (scr.getLabel() != null)
            itemsByName.put(scr.getLabel(), scr);
      }

      private final void sort() {
         Arrays.sort(items, 0, count);
      }

      // One slot stays empty so iteration can stop at a null entry
      public boolean isFull() {
         // With capacity 101 the layer is full at 100 items.
         return count == items.length - 1;
      }
   }
   
   public static class ComponentFilter implements ItemFilter{
       Component component;
       
       /**
        * The private constructor means only Canvas code creates these filters.
        */
       private ComponentFilter(Component c) {
           component = c;
       }
       
       public boolean accepts(Object o) {
            if(o instanceof BorderedWidget) {
                return ((BorderedWidget)o).getComponent() == component;
            }
            else if(o instanceof ZoomableViewPanel) {
                return ((ZoomableViewPanel)o).getCanvas() == component;
            }
            return false;
       }
   }
   
   /**
    * Merges the two depth-sorted arrays into one depth order, reading from the arrays captured at
    * creation; each side stops at its first null entry.
    */
   private class MergedIterator {
      private final SceneItem[] staticItems, dynamicItems;
      private SceneItem headStatic, headDynamic, last;
      private int staticIndex, dynamicIndex;

      public MergedIterator(ElementList staticlayer, ElementList dynamiclayer) {
         this.staticItems = staticlayer.items;
         this.dynamicItems = dynamiclayer.items;
         headStatic = staticItems[staticIndex];
         headDynamic = dynamicItems[dynamicIndex];
      }

      /**
       * Removing the last returned item shifts later entries down by one. The index of that layer
       * is stepped back so the item now in the freed slot is not skipped. The layer is chosen from
       * isDynamic just as layerFor chooses it, so that flag must not change while the item is in
       * a list.
       */
      public void removeLast() {
         if (last != null) {
            // Removal goes through Canvas.removeItem, so the lock is re-entered and listeners are
            // told. The head already holds the item that slid into the freed slot, and the rewind
            // keeps the index on that slot.
            if (removeItem(last))
               rewind(last.isDynamic());
            last = null;
         }
      }

      private final void rewind(boolean dynamic) {
         if (dynamic)
            --dynamicIndex;
         else
            --staticIndex;
      }

      public boolean hasNext() {
         return headStatic != null || headDynamic != null;
      }

      public SceneItem next() {
         if (headDynamic == null)
            return takeStatic();
         if (headStatic == null)
            return takeDynamic();
         // On equal depth the static item comes first: with both heads at depth 5, the static one
         // is returned.
         return headStatic.getDepth() <=
               headDynamic.getDepth() ? takeStatic() : takeDynamic();
      }

      private final SceneItem takeStatic() {
         SceneItem item = headStatic;
         if (item != null)
            headStatic = staticItems[++staticIndex];
         last = item;
         return item;
      }

      private final SceneItem takeDynamic() {
         SceneItem item = headDynamic;
         if (item != null)
            headDynamic = dynamicItems[++dynamicIndex];
         last = item;
         return item;
      }
   }
   
   /**
    * Accepts items whose mouse listener also handles wheel events.
    */
   public static class MouseWheelFilter implements ItemFilter{

       public boolean accepts(Object o) {
           if(o instanceof SceneItem) {
               return ((SceneItem)o).getMouseListener() instanceof MouseWheelListener;
           }
           return false;
       }
   }
   
   /**
    * Accepts only items with user data; as the default filter it decides which items take part in
    * press, release and hover.
    */
   public static class EnabledFilter implements ItemFilter{
      
       public boolean accepts(Object o) {
           if(o instanceof SceneItem) {
               return ((SceneItem)o).hasUserData();
           }
           return false;
       }
   }   
}
