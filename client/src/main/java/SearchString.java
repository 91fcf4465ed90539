/*
 * Small non-modal search box that hands the typed text to a FaqDisplay's lookFor and stays open
 * for repeated searches.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SearchString extends Dialog implements ActionListener
{
   public TextField tf;
   public FaqDisplay fd;
   public Button search,exit;
   
   public SearchString(FaqDisplay f,Frame framePadre)
   {
      super(framePadre, false);
      setSize(240, 100);
      setTitle("Cerca");
      
      this.fd=f;
      
      tf=new TextField("",20);
      // Enter in the field fires an action, so it searches just like the Cerca button.
      tf.addActionListener(this);
      tf.addKeyListener(new KeyAdapter(){
	 public void keyPressed(KeyEvent ke){
	    if(ke.getKeyCode()==KeyEvent.VK_ESCAPE){
	       // Escape hides the dialog but keeps the typed text, unlike Esci and the window close
	       // button, which also clear it.
	       setVisible(false);
	    }
	 }
      });
      
      this.setLayout(new FlowLayout());
      add(tf);
      
      search=new Button("Cerca");
      search.addActionListener(this);
      add(search);
      
      exit=new Button("Esci");
      exit.addActionListener(this);
      add(exit);
      
      addWindowListener(new WindowAdapter()
      {
	 public void windowClosing(WindowEvent we)
	 {
	    tf.setText("");
	    setVisible(false);
	 }
      }
      );
   }
   
   public void actionPerformed(ActionEvent ae)
   {
      if(ae.getSource().equals(tf)||ae.getSource().equals(search))
      {
	 String text=tf.getText();
	 // Searches on every submission, even when the text is empty.
	 fd.lookFor(text);
      }
      if(ae.getSource().equals(exit))
      {
	 tf.setText("");
	 setVisible(false);
      }
      
   }
}
