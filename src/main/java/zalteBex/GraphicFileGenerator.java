package zalteBex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This class provides a GUI application that
 * generates a text file containing the list
 * of mouse drag locations of a line drawn
 * on the screen, scaled relative to the
 * size of the drawing area.
 * 
 */
public class GraphicFileGenerator extends JFrame
{
    /**
     * Drag locations in panel pixel coordinates, in event order. Both the painter and the file
     * writer read this list.
     */
    private List<Point> points;
   
                //drawing area size, replaced by the image size if one is loaded
    private int width = 500;
    private int height = 500;
    private int xOrigin;    //where on screen this app window will be
    private int yOrigin;    //located upon initial startup.
    private JPanel jpSouth,jpEast,jpCenter;
    private JLabel xMouse,yMouse;
    private Color penColor = Color.YELLOW;
    private Color backgroundColor = Color.black;

    /**
     * Starts the GUI app
     * @param args 
     */
    public static void main (String[] args)
    {
        //This is the app entry point
        // Ask user to select a graphic file to open 
        JFileChooser chooser = new JFileChooser("C:/data/db/cs2852/eclipse/lab2");
        chooser.setFileFilter(new FileNameExtensionFilter("Graphic files",
                "gif","jpg","png"));
        // If the dialog is cancelled, imagePath stays null. The panel then draws no image and keeps
        // the 500x500 default size.
        String imagePath = null;
        int status = chooser.showOpenDialog(null);
        if (status == JFileChooser.APPROVE_OPTION)
        {
            imagePath = chooser.getSelectedFile().getAbsolutePath();
        }
        //now initialize the application
        new GraphicFileGenerator(imagePath);
    }

    /**
     * GUI initialization logic.
     */    
    private GraphicFileGenerator(String imagePath)
    {
        //The one and only private app constructor
        //to be called from the main method.
        points = new ArrayList<Point>();
        // DrawingPanel must be built before initUI, because its constructor replaces width and
        // height with the image size, and initUI uses them to size the window.
        jpCenter = new DrawingPanel(imagePath);
        initUI();
        // This must run after initUI, because it adds labels to jpSouth, which initUI creates.
        createStatusDisplay();
        createMenus();
        // The frame is shown only after the panels and menus are in place.
        this.setVisible(true);
        
    }
    
    private void initUI()
    {
        //This method performs all the layout of the
        // various GUI widgets contained in this app
        //but does not yet make the frame visible.
        
        setTitle("CS2852 Graphic File Generator");
        //window display initialization variables
        yOrigin = 400;
        xOrigin = 400;
        //adjusts for the presence of lower scrollbar
        //and east panel.
        setSize(width+127,height+119);   
        
        //upper left corner location of app window.
        setLocation(xOrigin, yOrigin);
        setResizable(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
       
        //Construction and initialization of
        //center, south, and east  panels occur here.
        Container canvas = getContentPane();
        canvas.setLayout(new BorderLayout(10,10));

        jpSouth = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jpSouth.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jpSouth.setPreferredSize(new Dimension(100,50));
        jpEast = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jpEast.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jpEast.setPreferredSize(new Dimension(100,50));
        jpCenter.setBackground(Color.BLACK);
        //add listener for MouseMotionListener events
        MouseEventHandler mh = new MouseEventHandler();
        jpCenter.addMouseMotionListener(mh);
        //add listener for MouseListener events
        jpCenter.addMouseListener(mh);

        canvas.add(jpSouth, BorderLayout.SOUTH);
        canvas.add(jpEast, BorderLayout.EAST);
        canvas.add(jpCenter, BorderLayout.CENTER);
        jpEast.setVisible(true);
        jpSouth.setVisible(true);
        jpCenter.setVisible(true); 
        

    }
    
    private void createMenus()
    {
        //adds the menu bar, associated menus, and each individual
        // menu selection item
        //to this GUI panel. Event handling for each
        //selectable menu item is performed by the nested
        //MenuHandler class.
        MenuHandler mh = new MenuHandler();
        
        //programatically construct the menus
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        
        JMenu fileMenu = new JMenu("File");
        
        JMenuItem jmiSavePoints = new JMenuItem("Save points");
        fileMenu.add(jmiSavePoints);
        jmiSavePoints.setActionCommand("Save");
        jmiSavePoints.addActionListener(mh);

        fileMenu.add(new JSeparator());

        JMenuItem jmiExit = new JMenuItem("Exit");
        fileMenu.add(jmiExit);
        jmiExit.setActionCommand("Exit");
        jmiExit.addActionListener(mh);
        
        menuBar.add(fileMenu);
    }

    private void createStatusDisplay()
    {
        //constructs the labels that display the current
        //mouse cursor location in the south panel
        xMouse = new JLabel("x1:");
        yMouse = new JLabel("x2:");
        xMouse.setPreferredSize(new Dimension(50,20));
        yMouse.setPreferredSize(new Dimension(50,20));
        
        jpSouth.add(xMouse);
        jpSouth.add(yMouse);
    }

    private void updateCursorLocation(int x,int y)
    {
        //this method updates the cursor location
        // based on the current mouse cursor location
        yMouse.setText("y: " + y);
        xMouse.setText("x: " + x);
    }
    private void handleFileSaveCommand()
    {
        //This method is called when the
        // user selects the Save menu
        //command and saves the points list
        // to the selected location.
        JFileChooser jfc = new JFileChooser(".");
        jfc.setDialogTitle("Specify file to save.");
        int choice = jfc.showDialog(this, "Save");
        if (choice == JFileChooser.APPROVE_OPTION)
        {
            //User pressed save button, not Cancel button. Get file.
            File file = jfc.getSelectedFile();
            String fileName = file.getName();
            String fullPath = file.getPath();
            System.out.println("selected file is "+fullPath+ " : "+fileName);
            try
            {   
                savePoints(fullPath);
            }
            catch(Exception e)
            {
                JOptionPane.showMessageDialog(this,
                        "Error saving file.\n" + e.getMessage());
            }
        }
        else
        {
            //file save cancelled
            JOptionPane.showMessageDialog(this, "Cancel pressed. Save aborted.");
        }
    }

    private void savePoints(String filepath)throws Exception
    {
        // Verify resources needed to do this operation
        if (points == null)
            throw new Exception("Internal error. Null Points list");
        try
        {
            new File(filepath);
        }
        catch (NullPointerException e)
        {
            throw new Exception("An empty filename was supplied.");
        }
        
         //perform file write operation
        saveTextFile(filepath);

    }

    private void saveTextFile(String filepath) throws Exception
    {
        //Saves the points list as scaled coordinates
        // using PrintWriter.
        PrintWriter pr = null;
        try
        {
            FileWriter fw = new FileWriter(filepath);
            pr = new PrintWriter(fw);
            
            // With no image loaded the default 500x500 gives a scale of 500, so (250,100) is
            // written as 0.5,0.8.
            double scale = width > height?width:height;
            
            for (Point p : points)
            {
                // Both axes are divided by the larger dimension, so the aspect ratio is kept and
                // points inside the area fall in 0..1. The y value is flipped so 0 is the bottom
                // edge. For an 800x600 image the scale is 800, and (400,300) is written as
                // 0.5,0.625.
                pr.println(p.x / scale  + "," +  (1.0 - (p.y / scale)));
            }
        }
        catch(Exception e)
        {
            // The message gives only the exception class name and the path. The cause's own
            // message is not included.
            throw new Exception("A " + e.getClass().getName() +
                    "exception occurred saving the file \n" + filepath);
        }
        finally
        {
            // pr is still null if the FileWriter could not be opened. Closing it flushes the
            // buffered lines to the file.
            if (pr != null)
            {
                pr.close();
            }
        }

    }


    /****************** INNER CLASSES *********************/

    /**
     * Special handler for mouse and mouse motion events.
     */
   private class MouseEventHandler implements MouseListener, MouseMotionListener
   {
       int xDown,yDown,xUp,yUp; //nested class instance variables.
       public MouseEventHandler()
       {
            //empty argument constructor
       }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            System.out.println("mouseClicked");
        }
        @Override
        public void mouseEntered(MouseEvent e)
        {
            System.out.println("mouseEntered");
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            System.out.println("mouseExited");
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            System.out.println("");
            System.out.println("mousePressed " + e.getX()+","+e.getY());
            // A press sets both the down and up positions to the press location.
            xDown = e.getX();
            yDown = e.getY();
            xUp = e.getX();
            yUp = e.getY();
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            System.out.println("mouseReleased" + e.getX()+","+e.getY());
            xUp = e.getX();
            yUp = e.getY();
            repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            // Points are added only while dragging. Every drag appends to the same list, so
            // separate strokes are painted and saved as one connected polyline.
            points.add(new Point(e.getX(), e.getY()));
            // The status labels show raw pixel coordinates, not the scaled values that are saved.
            updateCursorLocation(e.getX(), e.getY());
            repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            updateCursorLocation(e.getX(), e.getY());
            // Plain moves only track the cursor. They never add points.
            xDown = e.getX();
            yDown = e.getY();
            xUp = e.getX();
            yUp = e.getY();
        }

    } // end inner class MouseEventHandler

   /**
    * Special handler for menu selection events.
    */
   private class MenuHandler implements ActionListener
   {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            //e identifies the specific command
            //e.getActionCommand() returns the String
            //used to identify the action event.
            String cmd = e.getActionCommand();
            // These strings must match the action commands set in createMenus, or the menu item
            // does nothing.
            if(cmd.equals("Save"))
            {
                System.out.println("Save menu command");
                handleFileSaveCommand();
            }
            else if(cmd.equals("Exit"))
            {
                System.out.println("Exit menu command");
                System.exit(0);
            }
        }

    } // end inner class MenuHandler

   /**
    * Inner class extension of JPanel.
    */
   private class DrawingPanel extends JPanel
   {
       private Image img = null;
       
       public DrawingPanel (String imagePath)
       {
           if (imagePath != null)
           {
                ImageIcon ii = new ImageIcon(imagePath);
                img = ii.getImage();
                width = img.getWidth(null);
                height = img.getHeight(null);
           }
       }
       
        @Override
        public void paintComponent(Graphics g)
        {
            // This fills the panel with the background color before the image and line are drawn
            // over it.
            super.paintComponent(g);
            
            if (img == null)
                setBackground(backgroundColor);
            else
            {
                // The image is drawn at its own size from the top-left corner, so stored mouse
                // coordinates match image pixel coordinates.
                g.drawImage(img, 0, 0, null);
                
            }
            g.setColor(penColor);
            // Returning here keeps get(0) from running on an empty list.
            if (points.isEmpty())
                return;
            
            
            
            // The first point is cloned so the loop can move p1 without changing the stored list
            // entry. The first segment has zero length, from the first point to itself.
            Point p1 = (Point) points.get(0).clone();
            for (Point p : points)
            {
                g.drawLine(p1.x, p1.y, p.x, p.y);
                p1.x = p.x;
                p1.y = p.y;
            }
        }
       
    }  // end inner class DrawingPanel
    
} //end class GraphicFileGenerator
