/*
 * Shows the device heap and lets the user put load on it. A form lists total, free and used memory
 * and draws a bar graph of free memory over time. The user can allocate byte arrays of a typed
 * size, drop them all, or request garbage collection. The constructor starts a Timer that calls
 * updateStats through StatsTask once a second, and each call writes one sample into the circular
 * freeHistory buffer and redraws the whole graph. The lifecycle methods save the visible screen on
 * pause, restore it on start, and stop the timer on exit.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MM extends MIDlet implements CommandListener {

    private Display display;
    /**
     * Screen that was showing when the app was paused; it is null until the first pause and again
     * after destroyApp, which makes startApp show the form instead.
     */
    private Displayable pausedScreen;
    private Timer timer;
    
    private Form form;
    private Command exitCommand        = new Command("Выход",        Command.ITEM, 0);
    private Command pauseCommand       = new Command("Свернуть",     Command.ITEM, 0);
    private Command aboutCommand       = new Command("О программе",  Command.ITEM, 0);
    private Command allocateCommand    = new Command("Распределить", Command.ITEM, 0);
    private Command freeCommand        = new Command("Перераспределить", Command.ITEM, 0);
    private Command gcCommand          = new Command("gc()",         Command.ITEM, 0);
    private StringItem totalItem       = new StringItem("Всего (байт): ",        "");
    private StringItem freeItem        = new StringItem("Свободно (байт): ",     "");
    private StringItem usedItem        = new StringItem("Использованно (байт): ", "");
    private TextField sizeField         = new TextField("Размер: ", "256000", 16, TextField.NUMERIC);
    private Vector blocks               = new Vector();
    private ChoiceGroup autoGcChoice    = new ChoiceGroup("", Choice.MULTIPLE,
            new String [] {" Авто gc()"}, null);
    // The mutable image that the graph is drawn into; graphItem only keeps an immutable copy.
    private Image graphImage           = Image.createImage(128, 64);
    private ImageItem graphItem        = new ImageItem("", graphImage, ImageItem.LAYOUT_CENTER, "");
    /**
     * Circular buffer with one free-memory sample per graph column; historyIndex is the slot the
     * next updateStats call writes.
     */
    private int [] freeHistory         = new int [graphImage.getWidth()];
    private int historyIndex           = 0;
    /**
     * Sum of the sizes of the arrays in blocks, shown in brackets after the used figure; the timer
     * thread reads it while the event thread changes it.
     */
    private int allocatedBytes         = 0;

    public MM() {
        display = Display.getDisplay(this);

        form = new Form("MemoryManager");
        
        form.append(totalItem);
        form.append(freeItem);
        form.append(usedItem);
        /** Отобразать график **/
        form.append(graphItem); 
        /** Запрос размера **/
        form.append(sizeField);
        /** Кокобокс авто сборщика**/
        form.append(autoGcChoice);  
        form.addCommand(allocateCommand);
        form.addCommand(freeCommand);
        form.addCommand(gcCommand);
        form.addCommand(aboutCommand);
        form.addCommand(pauseCommand);
        form.addCommand(exitCommand);
        
        form.setCommandListener(this);
        
        timer = new Timer();
        // Runs updateStats at once and then every 1000 ms, so the graph shifts one column per
        // second and shows the last 128 seconds, until destroyApp cancels it.
        timer.scheduleAtFixedRate(new StatsTask(this), 0, 1000);
    }

    public final void startApp() {
        if(this.pausedScreen == null) {
            display.setCurrent(form);
        } else {
            display.setCurrent(pausedScreen);
        }
    }

    public final void pauseApp() {
        pausedScreen = display.getCurrent();
        }

    public final void destroyApp(boolean unconditional) {
        timer.cancel();
        pausedScreen = null;
        display.setCurrent(null);
    }
    
    // При сворачивании приложения
    private void minimize() {
        pauseApp();
        // Tells the application manager the MIDlet is paused, after pauseApp has saved the current
        // screen; the null screen then asks to go to the background.
        notifyPaused();
        display.setCurrent(null);
    }
    // При выходе из приложения
    private void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public final void commandAction(Command command, Displayable displayable) {        
        if(command == exitCommand) {
            // Если пользователь выбрал пункт меню Выход
            quit();
         // Если пользователь выбрал пункт меню Свернуть
        }else if (command == pauseCommand) {
            minimize();
        // Если пользователь выбрал пункт меню О программе
        } else if (command == aboutCommand) {
            Alert alert = new Alert("О программе");
            alert.setString("Перевел Петров А. Б.(ТЕСТЕР)\nг. Городок, 2012");  
            alert.setTimeout(Alert.FOREVER);
            // Passing form as the next screen returns there once the user dismisses the alert,
            // which with FOREVER never closes on its own.
            display.setCurrent(alert, form);
        // Если пользователь выбрал пункт меню Распределить
        } else if (command == allocateCommand) {
            try {
                // An empty field throws NumberFormatException and a negative number gives
                // NegativeArraySizeException; both land in the Throwable branch below.
                int num = Integer.parseInt(sizeField.getString());
                byte [] array = new byte [num];
                blocks.addElement(array);
                allocatedBytes += num;
            } catch(OutOfMemoryError memoryException) {
                Alert alert = new Alert("OutOfMemoryError");
                alert.setString(""+memoryException.getMessage());
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, form);
            } catch(Throwable t) {
                Alert alert = new Alert("Throwable");
                alert.setString(""+t.getMessage());
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, form);
            }
        // Если пользователь выбрал пункт меню Перераспределить
        } else if (command == freeCommand) {
            // Dropping every reference lets a later collection reclaim the arrays; free memory
            // only grows once that collection runs.
            while(blocks.size() > 0)
            {
                blocks.removeElementAt(0);
            }
            allocatedBytes = 0;
        // Если пользователь выбрал пункт меню gc()
        } else if (command == gcCommand) {
            Runtime.getRuntime().gc();
            System.gc();
        }
    }

    /**
     * Groups digits in threes from the right with spaces: for 1234567 it builds 7, 567, 4 567 and
     * then 1 234 567, and trim drops the space added after the last digit when i is 0.
     */
    private static String formatBytes(long bytes) {
        String result = "";
        String str = bytes + "";
        for(int i = 0; i < str.length(); i++)
        {
            if(i % 3 == 0)
            {
                result = " " + result;
            }
            result = str.substring(str.length() - 1 - i, str.length() - i) + result;
        }
        return result.trim();
    }

    public final void updateStats() {
        boolean [] selected = new boolean [1];
        
        autoGcChoice.getSelectedFlags(selected);
        // With auto gc checked, a collection is requested before the figures are read, so free
        // memory reflects it.
        if(selected[0]) {
            Runtime.getRuntime().gc();
            System.gc();
        }
        
        Runtime r = Runtime.getRuntime();
        long free  = r.freeMemory();
        long total = r.totalMemory();
        totalItem.setText(formatBytes(total));
        freeItem.setText(formatBytes(free));
        usedItem.setText(formatBytes(total - free) + " (" + formatBytes(allocatedBytes) + ")");
        // Writes the newest sample into the slot that held the sample from 128 calls ago, or zero
        // before the buffer first fills.
        freeHistory[historyIndex] = (int) free;
        
        Image img = graphImage;
        Graphics g = img.getGraphics();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(0, 0, 0);
        g.drawLine(0, 0, 0, img.getHeight());
        g.drawLine(0, img.getHeight() - 1, img.getWidth(), img.getHeight() - 1);
        g.setColor(0, 0, 255);
        // Walks from the rightmost column leftwards, starting at the newest sample, so time runs
        // left to right; the walk wraps from slot 0 to slot 127.
        int sampleIndex = historyIndex;
        for(int cx = img.getWidth() - 1; cx >= 0; cx--) {
            // Scales free against total to the 64-pixel height, using long so the product cannot
            // overflow int: free equal to half of total gives a 32-pixel bar.
            long barHeight = (long) freeHistory[sampleIndex] * img.getHeight() / total;
            g.drawLine(cx, img.getHeight() - 1, cx, img.getHeight() - (int) barHeight);
            sampleIndex--;
            if (sampleIndex < 0) {
                sampleIndex = img.getWidth() - 1;
            }
        }
        // Needed on every call, because the item keeps its own copy and would otherwise keep
        // showing the old graph.
        graphItem.setImage(img);
        
        // Advances and wraps the write slot only after drawing, so the loop above starts at the
        // sample just stored.
        historyIndex++;
        if (historyIndex >= img.getWidth()) {
            historyIndex = 0;
        }
    }

}
