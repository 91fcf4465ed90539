/*
 * Feeds pictures to an Immagine, requesting each one asynchronously from ImageHandler with a path
 * under an "immagini" folder in the working directory and a "/images/" URL path. The name and
 * colour values of the latest request are remembered so the finished load is shown the same way.
 */
import it.evdator.client.DownloadManager;
import it.evdator.client.awt.AsyncImageListener;
import it.evdator.client.awt.ImageHandler;

import java.awt.Image;

public class Pinacoteca implements AsyncImageListener {

	private Immagine img;
	private String dir;
	private String acImage = "";
	private boolean gamma = false;
	private int r, g, b;
	
	Pinacoteca(Immagine img, DownloadManager dm) {

		String slash = System.getProperty("file.separator");
		this.dir = System.getProperty("user.dir")+slash+"immagini"+slash;
		this.img = img;
		ImageHandler imgHandler = ImageHandler.getInstance();
		imgHandler.setDownloadManager(dm);
	return;}

	private Image getImage(String nome) {
		if (nome == null)
			return null;
		String imgPath = this.dir + nome;
		String urlPath = "/images/" + nome;
		return ImageHandler.getInstance().getImageAsync
			(imgPath, urlPath, this);			 
	}

	// Immagine originale
	public void setImage(String nome) {
		this.gamma = false;
		this.acImage = (nome == null) ? "" : nome;
		img.setImage(this.getImage(nome));
	return;}

	// Immagine colore gamma
	public void setImage(String nome, int r, int g,int b) {
		this.gamma = true;
		this.acImage = (nome == null) ? "" : nome;
		this.r = r;
		this.g = g;
		this.b = b;
		img.setImage(this.getImage(nome), r, g, b); 
	return;}
	

	public void loadingFinished(String path, Image loadedImage) {
		// Results for any image other than the latest request are dropped, so a slow earlier load
		// cannot replace a newer picture.
		if (!path.equals(this.dir + this.acImage)) 
			return;
		if(this.gamma)
			img.setImage(loadedImage, this.r, this.g, this.b);
		else
			img.setImage(loadedImage);
	return;}
	
}
