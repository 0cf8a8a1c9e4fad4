/*
 * Finds where a small template image sits inside a larger map image, using OpenCV's normalized
 * correlation coefficient matching on grayscale copies and returning a MatchResult with the
 * location, the score and, in some methods, the template. matchWeighted is the richest path: it
 * pads the map, optionally masks out black template pixels, then adds bonuses to the raw score
 * surface near a previous location and near OCR hits before taking the maximum. matchBest takes
 * the plain maximum, findNearestMatch keeps the nearest candidate above a fixed score in a compass
 * direction, and findAllMatches lists every position above a threshold. No state is shared between
 * calls, and most methods release their intermediate Mats before returning.
 */
package hidden;

import au.ralsarex.apex.util.ApexMapMatcher;
import au.ralsarex.apex.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public final class TemplateMatcher
{
	  
	private static void doNothing() throws IOException 
	{
	}
	
	
	

    
	
	  /**
	   * Reads the map's image through ImageUtil and converts it to a Mat, so callers can pass the
	   * result as a background to the matching methods.
	   */
	  public static Mat loadMapMat(MapName mapName) throws IOException
	    {
	    	BufferedImage mapImage = ImageUtil.loadImage(mapName.getImage());
	    	return ImageUtil.toMat(mapImage);
	    }
	
	
	  
		private static MatchResult findNearestMatch(Mat template, Mat image, int x, int y, int dir, double avgX, double avgY) //FIND NEAREST MATCH
		{
			// Convert the template and image Mats to grayscale
			Mat gray_template = new Mat();
			Imgproc.cvtColor(template, gray_template, Imgproc.COLOR_RGB2GRAY);
			Mat gray_image = new Mat();
			Imgproc.cvtColor(image, gray_image, Imgproc.COLOR_RGB2GRAY);
	
			// Define the result matrix where the match positions and scores will be stored
			int result_cols = gray_image.cols() - gray_template.cols() + 1;
			int result_rows = gray_image.rows() - gray_template.rows() + 1;
			Mat result = new Mat(result_rows, result_cols, CvType.CV_32FC1);
	
			// Match the template with the image using the normalized correlation coefficient
			Imgproc.matchTemplate(gray_image, gray_template, result, Imgproc.TM_CCOEFF_NORMED);
	
			// Find all matches with a score above a threshold and closest to the previous point
			int closest_x = 0;
			int closest_y = 0;
			// Starting at 100 means only candidates whose Manhattan distance from (x, y) is below
			// 100 can ever be chosen; with none, the result stays at (0, 0) plus half the template
			// width, with score 0.
			int closest_dist = 100;
			Double maxScore = 0d;
	
			for (int i = 0; i < result_cols; i++) 
			{
				for (int j = 0; j < result_rows; j++)
				{
					double score = Arrays.stream(result.get(i, j)).max().getAsDouble();
					if (score > 0.4)
					{
						// Calculate the distance between the previous point and the current point
						int dist = Math.abs(x - (j + template.width()/2+(int)avgX)) + Math.abs(y - (i + template.width()/2+(int)avgY));
	
						// If the closest match is in the right direction and closer than the previous closest match, update the closest match variables
						if ((((dir >= 270 && dir <= 359) || (dir <= 90)) && ((i + template.width()/2+(int)avgY) <= y)) ||
	    					(dir >= 0 && dir <= 180 && (j + template.width()/2+(int)avgX) >= x) ||
	    					(dir >= 90 && dir <= 270 && (i + template.width()/2+(int)avgY) >= y) ||
	    					(dir >= 180 && dir <= 359 && (j + template.width()/2+(int)avgX) <= x)) 
	    				{
	    					if (dist < closest_dist) {
	    						closest_x = j;
	    						closest_y = i;
	    						closest_dist = dist;	
	    						maxScore = Arrays.stream(result.get(i, j)).max().getAsDouble();
	            				System.out.println("Distance of possible: " + dist + " | lastX:" + x + " | lastY:" + y + " | detectX:" + (j + template.width()/2+(int)avgX) + " | detectY:" + (i + template.width()/2+(int)avgY));
	
	    					}
	    				}
					}
				}
			}
	
			// Build the best match result
			MatchResult match = new MatchResult();
			match.setLocation(new Point(closest_x + template.width()/2, closest_y + template.width()/2));
			match.setMatchScore(maxScore);
			
			// Native memory is freed explicitly, and any failure while releasing is ignored so the
			// match is still returned.
			try {gray_template.release();gray_image.release();result.release();}catch(Exception ex) {}
			return match;
		}

		
	    
	    
	    /**
	     * Euclidean distance, used by matchWeighted to scale its location bonus and to test OCR
	     * radii.
	     */
	    private static double distance(Point a, Point b) 
		{
	        return Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2));
	    }
	    
	    public final MatchResult matchWeighted(Mat template, Mat background, Point lastLoc, boolean discriminate, boolean wideSearch, List<OcrMatch> ocrGlobalMatchesweight)
		{
			// Pad the background by 200 pixels on each side
			Mat new_template = new Mat(background.rows() + 400, background.cols() + 400, background.type(), new Scalar(0, 0, 0));
			Mat roi = new Mat(new_template, new Rect(200, 200, background.cols(), background.rows()));
			background.copyTo(roi);
			
			Mat template_gray = new Mat();
			if (template.channels() == 1) {
				template_gray = template.clone();
			    } else {
			        Imgproc.cvtColor(template, template_gray, Imgproc.COLOR_RGB2GRAY);
			    }

			    Mat background_gray = new Mat();
			    Imgproc.cvtColor(new_template, background_gray, Imgproc.COLOR_RGB2GRAY);
	
				// Result size is padded size minus template size plus one, e.g. a 2048×2048 map
				// padded to 2448 with a 100×100 template gives a 2349×2349 surface.
				int result_cols = background_gray.cols() - template_gray.cols() + 1;
				int result_rows = background_gray.rows() - template_gray.rows() + 1;
				Mat result = new Mat(result_rows, result_cols, CvType.CV_32FC1);
				
				if(discriminate==false) 
				{
					Imgproc.matchTemplate(background_gray, template_gray, result, Imgproc.TM_CCOEFF_NORMED);
				}
				else 
				{
					// Create a mask Mat
					Mat mask = new Mat(template_gray.size(), CvType.CV_8UC1);
					
					int numChannels = template_gray.channels();
					for (int i = 0; i < template_gray.rows(); i++) 
					{
						  for (int j = 0; j < template_gray.cols(); j++) 
						  {
						    double[] pixel = template_gray.get(i, j);
						    // Mask rule: single-channel pixels of exactly 0 are excluded and all
						    // others kept, two-channel pixels are always kept, and pixels with
						    // three or more channels are excluded only when the first three are
						    // all 0.
						    if (pixel.length < 3)
						    {
						    	if(pixel.length == 1) 
						    	{
						    		if (pixel[0] == 0) 
						    		{
								    	mask.put(i, j, new double[]{0});
						    		}
						    		else 
						    		{
								    	mask.put(i, j, new double[]{255});
						    		}
						    	}
						    	else 
						    	{
							    	mask.put(i, j, new double[]{255});
						    	}
						    	
						    }
							else 
					    	{
						    	// Black pixels are masked out, everything else is kept
						    	if (pixel[0] == 0 && pixel[1] == 0 && pixel[2] == 0) 
						    	{
							    	mask.put(i, j, new double[]{0});
						    	}
						    	else 
						    	{
							    	mask.put(i, j, new double[]{255});
						    	}
							
					    	}
						  }
					}
					new ApexMapMatcher();
					ApexMapMatcher.toBufferedImage(mask);
				
					// Perform template matching with mask
					Imgproc.matchTemplate(background_gray, template_gray, result, Imgproc.TM_CCOEFF_NORMED, mask);
					
					try{mask.release();}catch(Exception ex) {}
				}

				
				if (lastLoc != null)
				{
					for (int i = 0; i < result.width(); i++) 
					{
						for (int j = 0; j < result.height(); j++) 
						{
							// result is indexed (row, column), so j is the row and i the column
							// here and in the put below.
							double pixelValue = result.get(j, i)[0];

							// A last location with either coordinate at 0 is treated as absent, so
							// no distance bonus or penalty is applied.
							if (lastLoc.x!=0 && lastLoc.y!=0)
							{
								// Shift the last location into the padded result's coordinates
								Point lastL = new Point(lastLoc.x - (template.width() / 2) + 200, lastLoc.y - (template.height() / 2) + 200);
								Point newxy = new Point(i,j);
								double dist = distance(lastL, newxy);
								
								// Wide search subtracts a gentle distance penalty, e.g. 380 pixels
								// away costs 0.1.
								if (wideSearch) {pixelValue = pixelValue - (dist / 3800.0);}
								
								double val = 0d;	
								// The bonus is positive only within 150 pixels and shrinks
								// linearly: 75 pixels away adds 0.05, at 150 or beyond it adds
								// nothing.
								double radius = 0.1 - (dist / 1500.0); //Using fixed radius           
								if (radius > 0) {val = val + radius;} //Adding Bonus	
								pixelValue = pixelValue + val;
							}
			                
							//ocr affect
							if(ocrGlobalMatchesweight!=null) 
							{
								//detect if x,y within ocr match distance congregation
								for (OcrMatch ocrPLayer : ocrGlobalMatchesweight) 
								{
									Point chatP =  new Point (i,j);
									Double distn = distance(chatP,ocrPLayer.getPosition());
									if(distn <=  ocrPLayer.getValue()) 
	        						{
										// Each OCR match whose radius (getValue) covers this cell
										// adds 0.05, so overlapping OCR matches add up.
										pixelValue+=0.05;
	        						}
								}
							}
			                
			                result.put(j, i, pixelValue);
					    }
					}
				}		
	
			    
				Core.MinMaxLocResult minMaxLocResult = Core.minMaxLoc(result);
		                            
				MatchResult match = new MatchResult();
				// Converts the best top-left position to the template centre and removes the
				// padding, e.g. maxLoc (1000, 600) with a 100×80 template gives (850, 440).
				double loconx = (minMaxLocResult.maxLoc.x+ template.width()/2) - 200;
				double locony = (minMaxLocResult.maxLoc.y+ template.height()/2) - 200;
				match.setLocation(new Point(loconx, locony));
				match.setImage(template);
				
				//cut unused matches
				if (loconx > 5 && loconx < (2048-5) && locony > 5 && locony < (2048-5)) //cutoff edge locations
				{
					match.setMatchScore(minMaxLocResult.maxVal);
				}
				else 
				{
					match.setMatchScore(0d);
				}
		    	try{template_gray.release();background_gray.release();result.release();new_template.release();roi.release();}catch(Exception ex) {}

				return match;
			}

	
	

	/**
	 * Unlike matchWeighted, there is no padding, so the template must fit inside the background,
	 * and the returned location is the top-left corner of the best window rather than its centre.
	 */
	public static MatchResult matchBest(Mat template, Mat background) 
	{
		Mat template_gray = new Mat();
		if (template.channels() == 1) {
			template_gray = template.clone();
		    } else {
		        Imgproc.cvtColor(template, template_gray, Imgproc.COLOR_RGB2GRAY);
		    }

		    Mat background_gray = new Mat();
		    if (background.channels() == 1) {
		    	background_gray = background.clone();
			    } else {
			        Imgproc.cvtColor(background, background_gray, Imgproc.COLOR_RGB2GRAY);
			    }
		    
		int result_cols = background_gray.cols() - template_gray.cols() + 1;
		int result_rows = background_gray.rows() - template_gray.rows() + 1;
		Mat result = new Mat(result_rows, result_cols, CvType.CV_32FC1);
		Imgproc.matchTemplate(background_gray, template_gray, result, Imgproc.TM_CCOEFF_NORMED);
		Core.MinMaxLocResult minMaxLocResult = Core.minMaxLoc(result);
		MatchResult match = new MatchResult();
		double loconx = minMaxLocResult.maxLoc.x;
		double locony = minMaxLocResult.maxLoc.y;
		match.setLocation(new Point(loconx, locony));
		match.setImage(template);
		
		match.setMatchScore(minMaxLocResult.maxVal);
		try{template_gray.release();background_gray.release();result.release();}catch(Exception ex) {}

		return match;
	}
	
	        private static List<Point> findAllMatches(BufferedImage sourceImage, BufferedImage targetImage, double threshold) throws IOException 
	        {
	            // Convert the source and target images to Mats
	            Mat sourceMat = ImageUtil.toMat(sourceImage);
	            Mat targetMat = ImageUtil.toMat(targetImage);

	            // Convert the source and target images to grayscale
	            Mat sourceGray = new Mat();
	            Mat targetGray = new Mat();
	            // These conversions assume BGR channel order, while the other methods here convert
	            // from RGB.
	            Imgproc.cvtColor(sourceMat, sourceGray, Imgproc.COLOR_BGR2GRAY);
	            Imgproc.cvtColor(targetMat, targetGray, Imgproc.COLOR_BGR2GRAY);

	            // Convert the source and target images to float format
	            Mat sourceGrayFloat = new Mat();
	            Mat targetGrayFloat = new Mat();
	            sourceGray.convertTo(sourceGrayFloat, CvType.CV_32F);
	            targetGray.convertTo(targetGrayFloat, CvType.CV_32F);

	            // Create a result matrix to store the matching scores
	            Mat result = new Mat();
	            result.create(sourceGrayFloat.rows() - targetGrayFloat.rows() + 1,
	                    sourceGrayFloat.cols() - targetGrayFloat.cols() + 1, CvType.CV_32FC1);

	            // Perform template matching
	            Imgproc.matchTemplate(sourceGrayFloat, targetGrayFloat, result, Imgproc.TM_CCOEFF_NORMED, targetGrayFloat);

	            // Apply a threshold to the result
	            Mat resultThreshold = new Mat();
	            // Cells scoring from threshold up to 1.0 inclusive become nonzero in
	            // resultThreshold; everything else is 0.
	            Core.inRange(result, new Scalar(threshold), new Scalar(1.0), resultThreshold);

	            // Find all the match locations
	            List<Point> matchLocations = new ArrayList<>();
	            for (int y = 0; y < result.rows(); y++) {
	                for (int x = 0; x < result.cols(); x++) {
	                    // Locations are collected row by row as top-left corners, so matches
	                    // appear top to bottom, then left to right.
	                    if (resultThreshold.get(y, x)[0] > 0.0) {
	                        Point matchLocation = new Point(x, y);
	                        matchLocations.add(matchLocation);

	                        // Print the matching score
	                        double score = result.get(y, x)[0];
	                        System.out.println("Score: " + score + " at location (" + x + ", " + y + ")");
	                    }
	                }
	            }

	            return matchLocations;
	        }
}
