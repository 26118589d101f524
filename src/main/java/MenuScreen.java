/*
 * Runs a small screen state machine on top of GameScreen2, keyed on super.state 0, 3 and 4. State
 * 0 writes default save records, loads the images for a loading bar, registers resource loaders,
 * and on its first update moves to state 3. State 3 queues title resources, shows a loading bar
 * through renderSceneOverlay, and once onSceneEnd has read those resources plays a title animation
 * with pulsing text until action 7 moves to state 4. State 4 hands input, update, paint, pause and
 * resource callbacks to a FightScene that exists only while that state is current. Helper methods
 * build and paint list dialogs, scrolling message boxes, soft keys and a tiled frame from
 * resources held by sceneManager; setupList and setupMessage read the spacing and colors stored by
 * setItemLayout, and paintSoftKeys needs the labels loaded in state 3.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameScreen2 {

    /**
     * pauseGame uses this to decide whether to pause the fight; stateHandler is set by
     * onStateEnter for state 4 and cleared by releaseState, so it is non-null whenever case 4 is
     * reached.
     */
    public final boolean isBusy() {
        // Only the fight state can report busy, and only while a fight or the move list is in play.
        switch (super.state) {
            case 3:
            	return false;
            case 4:
                return stateHandler.isInPlay();
        }

        return false;
    }
    
    public final void pauseGame() 
    {
        // The base pause runs first, before the fight state is checked.
        super.pauseGame();
        
        // A pause in play stops music and pushes the fight state so it can resume later.
        if(isBusy())
        {
        	stopMusic();
        	stateHandler.pause();
        }
    }

    public final void resumeGame() 
    {
    	// When isCheck15Failed reports true, nothing is resumed, not even the base class.
    	if( GameScreen.isCheck15Failed() )return;
    	
        super.resumeGame();
        
        // On the title screen a resume restarts the animation at frame 0, with the idle count and
        // fade level back at zero.
        if(super.state == 3)
        {
        	frameTick = 0;
        	currentFrame = 0;
        	idleCounter = 0;
        	fadeLevel = 0;
        	
        	// Stops the current music, calls unloadMidi(2) and then starts sound 2 again, so the
        	// title tune plays from its start.
        	stopMusic();
        	unloadMidi(2);
        	playSound(2);
        }
    }

    public final void onSceneEnd() 
    {
        // Resources used in each case must already be loaded; for state 3 they are the ones
        // onStateEnter requested.
        switch(super.state)
        {
        default:
            return;

        case 3:
        	// Item spacing becomes half the font height and the box colors become 0 and 0xffffff;
        	// setupList and setupMessage read these values later.
        	setItemLayout(0, 0, 0, 0, fontHeight / 2, 0, 0xffffff);
            currentFrame = 0;
            // frameTotal is the frame count of resource 115, and frameDuration is the length of
            // its frame 0; updateState advances frames against these values.
            frameTotal = sceneManager.getLength(115);
            frameTick = 0;
            frameDuration = sceneManager.readValueAt(115, currentFrame);
            titleText = ((TextResource)sceneManager.getResource(1)).getStrings()[0];
            
            playSound(2);
            
            // Seeded from the clock once; randomInRange draws on from it.
            random = new Random(GameScreen.currentTime());
            softKeyLabels = ((TextResource)sceneManager.getResource(19)).getStrings();
            
            String s = ((TextResource)sceneManager.getResource(33)).getStrings()[0];
            // The centered box is 1.5 times the text width and 1.5 times the font height; for
            // example, a 100 px string on a 240 px screen gives w = 150 and x = 45.
            int w = TextUtil.stringWidth(s, -1) * 3 / 2;
            int x = (screenWidth - w) / 2;
            int h = TextUtil.fontHeight(-1) * 3 / 2;
            int y = (screenHeight - h) / 2;
            menuBox = ListWidget.createWithLabel(x, y, w, h, -1);
            menuBox.setText(s, 0, -1);
            menuBox.setColors(-1, 0);
            
            // Positions 2 and 3 of frame 0 are the values paintNinePatch reads as width and
            // height; paintSoftKeys uses them as the size of each soft key button.
            softKeyOffsetX = sceneManager.readIndexedValue(48, 0, 0, 2);
            softKeyOffsetY = sceneManager.readIndexedValue(48, 0, 0, 3);
            
            // paintMessage uses these values to center the scroll arrows and to place the up arrow
            // above the box.
            arrowOffsetX = sceneManager.readIndexedValue(70, 0, 0, 2);
            arrowOffsetY = sceneManager.readIndexedValue(70, 0, 0, 3);

            // Setting active2 switches rendering from drawLoading to the title animation and lets
            // updateState and handleInput act; the interval of 100 replaces the value 1 used while
            // loading.
            active2 = true;
            frameInterval = 100;
        	
            return;
        case 4:
            stateHandler.onResourcesLoaded();
            break;
        }
    }
    
    public final void renderSceneOverlay(Graphics g)
    {
        // initialized is set only at the end of state 0 setup, so nothing is drawn before the bar
        // images and layout exist.
        if(!initialized)
        	return;
        stopMusic();
        
        // nothing to show while no resources are queued
        if ((sceneManager.requestedCount + sceneManager.preloadCount) == 0)
            return;
        
        fillBackground(g, 2);
        loadingTick++;
        // The animated arrow is vertically centered against the tallest frame image, and
        // paintFrame picks an image from loadingTick.
        paintFrame(g, startX, startY + (maxFrameHeight - arrowHeight) / 2, loadingTick, 20);

        int x = startX;
        x += arrowWidth + gap;
        
        // Progress runs from 0 to scrollRange (images times columns) and is held at or above the
        // highest value shown so far, so the bar never moves back.
        int progress = (GraphicsUtil.scaleValue(sceneManager.loadedCount, 0, sceneManager.requestedCount + sceneManager.preloadCount, 0, scrollRange, false));
        
        if (progress < scrollIndex) {
        	progress = scrollIndex;
        } else {
        	scrollIndex = progress;
        }
        
        // Each column shows one image picked from the remaining progress and then takes away one
        // full image count. For example, with 5 images, 3 columns and progress 9: column 0 shows
        // image 4 (clamped), column 1 gets 4 and shows image 4, and column 2 gets -1 and shows
        // image 0.
        for (int column = 0; column < columns; column++)
        {
        	int frame = 0;
        	
        	if(progress >= frameImages.length)
        		frame = frameImages.length - 1;
        	else if(progress >= 0)
        		frame = progress;
        	
        	int frameX = x + (maxFrameWidth - imageWidths[frame]) / 2;
        	
            g.drawImage(frameImages[frame % frameImages.length], frameX, startY, 20);
            
            g.setColor(0xffffff);
            // A white outline is drawn at the size of the chosen image, which is horizontally
            // centered inside a slot as wide as the widest frame.
            g.drawRect(frameX, startY, imageWidths[frame], imageHeights[frame]);
            x += maxFrameWidth + gap;
            
            progress -= frameImages.length;
        }
        
        // The percentage uses the same held-maximum rule as the bar, through the percent field,
        // and is drawn 10 px below the row of frames.
        int percentValue = (GraphicsUtil.scaleValue(sceneManager.loadedCount, 0, sceneManager.requestedCount + sceneManager.preloadCount, 0, 100, false));
        
        if (percentValue < percent) {
        	percentValue = percent;
        } else {
        	percent = percentValue;
        }
        
        GraphicsUtil.drawOutlineText(
        	g, 
        	new StringBuffer().append((percentValue)).append("%").toString(), 
        	2, 
        	0xffffff, 
        	screenWidth / 2,
        	startY + maxFrameHeight + 10,  
        	17, 
        	-1, 
        	-1);
    }
    
    /**
     * Cycles through arrowImages by idx modulo their count; for example, idx 7 with 3 images draws
     * image 1. The image is drawn with MIDP anchor 20 (TOP|LEFT) whatever the anchor argument is.
     */
    public final void paintFrame(Graphics g, int x, int y, int idx, int anchor)
    {
    	Image toDraw[] = arrowImages;
    	
    	idx = idx % toDraw.length;
    	
    	g.drawImage(toDraw[idx], x, y, 20);
    }

    public final void drawLoading(Graphics g) 
    {
    	// Shown by renderState in state 3 until onSceneEnd sets active2.
    	fillBackground(g, 0);
    	GraphicsUtil.drawOutlineText(g, "初始化中...", 2, 0xffffff, (screenWidth / 2), (screenHeight / 2), 3, -1, -1);
    }
    
    public final void onStateEnter() 
    {
        super.onStateEnter();
        
        switch (super.state) {
            case 0:
            {
            	// default contents of the save records
            	byte records[][] = new byte[7][0];
                // Every int is written as 4 bytes at offset i << 2, so eight ints fill 32 bytes.
                // Record 0 holds eight zeros, and records 1 to 3 hold eight -1 values;
                // loadIntArray and loadIntMatrix read these same layouts back.
                records[0] = new byte[32];
                for (int i = 0; i < 8; i++)
                    TextUtil.writeInt(0, records[0], i << 2);
    
                records[1] = new byte[32];
                for (int i = 0; i < 8; i++)
                    TextUtil.writeInt(-1, records[1], i << 2);
    
                records[2] = new byte[32];
                for (int i = 0; i < 8; i++)
                    TextUtil.writeInt(-1, records[2], i << 2);
    
                records[3] = new byte[32];
                for (int i = 0; i < 8; i++)
                    TextUtil.writeInt(-1, records[3], i << 2);
    
                records[4] = new byte[1];
                records[4][0] = 0;
    
                records[5] = new byte[4];
                records[5][0] = 5;
                records[5][1] = 0;
                records[5][2] = 7;
                records[5][3] = 0;
    
                // Six ints at 4 bytes each fill 24 bytes, with the values 2, 0, 1, 1, 0, 0.
                records[6] = new byte[24];
                for (int i = 0; i < 6; i++)
                    switch (i) {
                        case 0:
                            TextUtil.writeInt(0x2, records[6], i << 2);
                            break;
                        case 1:
                            TextUtil.writeInt(0x00, records[6], i << 2);
                            break;
                        case 2:
                            TextUtil.writeInt(0x1, records[6], i << 2);
                            break;
                        case 3:
                            TextUtil.writeInt(0x1, records[6], i << 2);
                            break;
                        case 4:
                            TextUtil.writeInt(0x0, records[6], i << 2);
                            break;
                        case 5:
                            TextUtil.writeInt(0x0, records[6], i << 2);
                            break;
                    }

                setSavedRecords(records);                
                
                smallFont = 38;
                titleFont = 36;
                player1Font = 39;
                player2Font = 40;
                menuFont = 45;
                labelFont = 37;
                comboFont = 42;
                
                // The layout below divides by the sizes these loaders measure, so both must run
                // first.
                loadArrowImages();
                
                loadFrameImages();
                
                // For example, a 240 px screen, a 20 px arrow and 40 px frames give gap 10,
                // columns (240 - 20 - 20) / 50 = 4, row width 20 + 50 * 4 = 220 and startX 10.
                gap = maxFrameWidth / 4;
                columns = (screenWidth - arrowWidth - 20) / (maxFrameWidth + gap);
                
                int w = arrowWidth + (maxFrameWidth + gap) * columns;
                startX = (screenWidth - w) / 2;
                // Centers the frame row plus the percent line below it, which takes fontHeight +
                // 10.
                startY = (screenHeight - fontHeight - 10 - maxFrameHeight) / 2;
                
                // With a range of images times columns, each column steps through every image
                // before the next column starts to fill.
                scrollRange = frameImages.length * columns;
                
                loadingTick = 0;
                idleCounter = 0;
                
                super.frameInterval = 165;
                
                // Allows renderSceneOverlay to draw the loading bar.
                initialized = true;
                
                sceneManager.useHeader = true;
                sceneManager.setResourceTypes
                (
            	    new StreamLoader[]
            	    { 
                		new SpriteLayer(), 
                		new FrameSet(), 
                		new PngResource(), 
                		new HelpScene(),
                		new PngImageLoader(),
                		new StageData(),
                  		new MapLoader(),
                  		new TextResource(),
                		new ShortGridResource()
                	}
                );
                // Loader types are registered before loadIndex so that the index load can use
                // them.
                sceneManager.loadIndex("d");
                
                return;
            }
            case 3:
            	// With active2 false, the screen shows drawLoading and ignores input and updates
            	// until onSceneEnd runs for this state.
            	active2 = false;
            	
            	currentFrame = 0;
            	idleCounter = 0;
            	fadeLevel = 0;
            	fadeColor = 0;
            	// The title text pulse starts by rising from fade level 0.
            	fadeIn = true;
                
            	sceneManager.batchMode = true;
            	sceneManager.reset();
                sceneManager.requestResource(1);	//title text
            	sceneManager.requestResource(33);	//text of the centered box
            	sceneManager.requestResource(19);	//soft key labels
            	sceneManager.requestResource(115);	//title animation
            	sceneManager.requestResource(48);	//soft key button
            	sceneManager.requestResource(70);	//arrow sprites
            	
            	// Clears the held maxima so the loading bar and percentage start from zero for
            	// this batch; the frame interval of 1 stays in effect until onSceneEnd sets it to
            	// 100.
            	scrollIndex = 0;
            	percent = 0;
            	frameInterval = 1;
            	
                sceneManager.preloadResources("r");

                return;

            case 4:
                // A new FightScene is created on each entry; releaseState calls exit on it and
                // drops it.
                stateHandler = new FightScene(this);
                stateHandler.enter();
                return;
        }
    }
    
    public final void releaseState() 
    {
        super.releaseState();
        
        switch (super.state) {
            case 0:
                return;
            case 3:
            	// Puts back the interval of 165 that state 0 set, replacing the values 1 and 100
            	// used by the title.
            	frameInterval = 165;
                return;
            case 4:
                stateHandler.exit();
                stateHandler = null;
                break;
        }
    }
    
    public final void handleInput() 
    {
        super.handleInput();

        switch (super.state) {
            case 0:
                return;

            case 3:
            	
            	if(active2)
            	{
            		switch (super.pressedAction) 
            		{
            			// Action 7 is the only input the title handles, and only after its
            			// resources are read; music stops before the switch to the fight state.
            			case 7:
            				stopMusic();
                			changeState(4);
                			break;
            		}
            	}
            	return;
                
            case 4:
                stateHandler.keyPressed();
                break;
        }
    }
    
    public final void updateState() 
    {
        super.updateState();
        
        // Every tick asks for a repaint, whatever the state.
        super.repaintNeeded = true;
        switch (super.state) {
            case 0:
                // State 0 stays for exactly one update and then moves to the title.
                changeState(3);
                return;
                
            case 3:
            	if(!active2) return;
            	
            	frameTick++;
            	
            	// title text pulses between black and white
            	if(fadeIn)
            	{
            		fadeLevel++;
            		if(fadeLevel == 10) fadeIn = false;
            		fadeColor = GraphicsUtil.toColor(0, 0xffffff, fadeLevel, 10);
            	}
            	else
            	{
            		fadeLevel--;
            		if(fadeLevel == 0) fadeIn = true;
            		fadeColor = GraphicsUtil.toColor(0, 0xffffff, fadeLevel, 10);
            	}
            	
            	// When a frame has run its duration, the next frame of resource 115 starts and its
            	// duration is read.
            	if(frameTick >= frameDuration)
            	{
            		currentFrame++;
            		// Past the last frame, the animation steps back to that frame and takes back
            		// the tick, so the same state repeats; after 101 such updates it restarts from
            		// frame 0 with sound 2.
            		if(currentFrame >= frameTotal)
            		{
            			// hold the last frame, then restart the animation
            			currentFrame--;
            			frameTick--;
            			
            			idleCounter++;
            			if(idleCounter > 100)
            			{
            				currentFrame = 0;
            				frameTick = 0;
            				frameDuration = sceneManager.readValueAt(115, currentFrame);
            				idleCounter = 0;
            				playSound(2);
            			}
            		}
            		else
            		{
            			frameTick = 0;
            			frameDuration = sceneManager.readValueAt(115, currentFrame);
            		}
            	}
            	
            	return;

            case 4:
                stateHandler.update();
                return;
        }
    }
    
    public final void renderState(Graphics g)
    {
    	if( GameScreen.isCheck15Failed() )return;
    			
        fillBackground(g, 0);

        super.renderState(g);
        
        // Drawing is chosen from super.previousState, not super.state.
        switch (super.previousState) {
        	case 0:
        		return;
        		
            case 3:
            {
            	if(!active2) 
            	{
            		drawLoading(g);
            	}
            	else
            	{
            		g.setColor(0xffffff);
            		
            		// These white shapes sit under the animation: a fixed 240 x 219 block at y 51
            		// on frame 10, and on frames 2, 4, 6 and 8 a 100 px square set 15 px from a
            		// side and 54 px from the top or bottom.
            		if(currentFrame == 10)
            			g.fillRect(0, 51, 240, 219);
            		
            		switch(currentFrame)
            		{
            		case 2:
            			g.fillRect(15, screenHeight - 54 - 100, 100, 100);
            			break;
            		case 4:
            			g.fillRect(screenWidth - 15 - 100, 54, 100, 100);
            			break;
            		case 6:
            			g.fillRect(screenWidth - 15 - 100, screenHeight - 54 - 100, 100, 100);
            			break;
            		case 8:
            			g.fillRect(15, 54, 100, 100);
            			break;
            		}
            		
            		sceneManager.draw(g, 115, currentFrame, frameTick, 0, 0);
            		
            		g.setColor(0);
            		// The black masks go over the animation. On frames 2 and 8 only the column
            		// from x 15 to 115 stays visible; on frames 4 and 6 only the 100 px column
            		// ending 15 px from the right edge stays visible. On a 240 px screen that
            		// column runs from 125 to 225.
            		if(currentFrame == 11)
            		{
            			g.fillRect(0, 0, screenWidth, 51);
            			g.fillRect(0, screenHeight - 51, screenWidth, 51);
            		}
            		
            		switch(currentFrame)
            		{
            		case 2:
            		case 8:
            			g.fillRect(0, 0, 15, screenHeight);
            			g.fillRect(15 + 100, 0, screenWidth, screenHeight);
            			break;
            		case 4:
            		case 6:
            			g.fillRect(screenWidth - 15, 0, 15, screenHeight);
            			g.fillRect(0, 0, screenWidth - 15 - 100, screenHeight);
            			break;
            		}
            		
            		//letterbox bars
            		g.setColor(0);
            		g.fillRect(0, 0, screenWidth, 51);
            		g.fillRect(0, screenHeight - 51, screenWidth, 51);
            		
            		// The title is centered in the space below y 219; for example, a 320 px screen
            		// gives y = 219 + 50 = 269.
            		GraphicsUtil.drawOutlineText(
            			g, 
            			titleText, 
            			0, 
            			fadeColor, 
            			(screenWidth / 2), 
            			219 + (screenHeight - 219) / 2, 
            			17, 
            			-1, 
            			-1
            		);
            		
            		g.setColor(0);
            	}
            	
            	return;
            }
            case 4:
                stateHandler.paint(g);
                return;
        }
    }
    
    private void loadArrowImages()
    {
    	if( GameScreen.isCheck15Failed() )return;
    	
    	// Width and height are taken from the first image only, after all three have loaded; if a
    	// load throws, later entries stay null and the sizes keep their previous values.
    	arrowImages = new Image[3];
    	
        try 
        {
        	arrowImages[0] = Image.createImage("/arrow0.png");
        	arrowImages[1] = Image.createImage("/arrow1.png");
        	arrowImages[2] = Image.createImage("/arrow2.png");
        	
        	arrowWidth = arrowImages[0].getWidth();
        	arrowHeight = arrowImages[0].getHeight();
        	
        	new StringBuffer().append("arrowW = ").append(arrowWidth).toString();
        	new StringBuffer().append("arrowH = ").append(arrowHeight).toString();
        }
        catch (IOException ioexception) 
        {
            ioexception.printStackTrace();
        }
    }
    
    public final int getArrowWidth()
    {
    	return arrowWidth;
    }
    
    public final int getArrowHeight()
    {
    	return arrowHeight;
    }
    
    private void loadFrameImages()
    {
    	// maxFrameWidth and maxFrameHeight are the largest sizes among the five images, and
    	// renderSceneOverlay uses them as the slot size for every column.
    	frameImages = new Image[5];
    	imageWidths = new int[5];
    	imageHeights = new int[5];
    	
        try 
        {
        	frameImages[0] = Image.createImage("/000.png");
        	frameImages[1] = Image.createImage("/001.png");
        	frameImages[2] = Image.createImage("/002.png");
        	frameImages[3] = Image.createImage("/003.png");
        	frameImages[4] = Image.createImage("/004.png");
        	
        	maxFrameWidth = 0;
        	maxFrameHeight = 0;
        	
        	for(int i = 0; i < frameImages.length; i++)
        	{
        		imageWidths[i] = frameImages[i].getWidth();
        		imageHeights[i] = frameImages[i].getHeight();
        		
            	if(maxFrameWidth < imageWidths[i])
            	{
            		maxFrameWidth = imageWidths[i];
            	}
            	
            	if(maxFrameHeight < imageHeights[i])
            	{
            		maxFrameHeight = imageHeights[i];
            	}
        	}
        }
        catch (IOException ioexception) 
        {
            ioexception.printStackTrace();
        }
    }
    
    public final void fillBackground(Graphics g, int color) 
    {
    	// Like renderState and loadArrowImages, this does nothing when isCheck15Failed reports
    	// true.
    	if( GameScreen.isCheck15Failed() )return;
    	
    	g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void clearRect(Graphics g, int x, int y, int width, int height, int color) 
    {
    	g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public final void setFrameInterval(int value) 
    {
        super.frameInterval = value;
    }

    /**
     * Returns a value from min up to but not including max; for example, min 3 and max 7 gives 3 +
     * |n| % 4, which is in 3 to 6. When max is not greater than min, min is returned. This needs
     * random, which is created in onSceneEnd for state 3.
     */
    public final int randomInRange(int min, int max)
    {
        if(max > min)
            return min + Math.abs(random.nextInt()) % (max - min);
        else
            return min;
    }

    public final void paintMenuBox(Graphics g)
    {
        // Draws the gradient frame first, then the box content, then the tiled border from
        // resource 84 on top.
        paintBoxFrame(g, menuBox);
        menuBox.paintContent(g, 3, 2);
        paintNinePatch(g, menuBox, 84);
    }

    public final void setupList(int msgBox, int msgIdx, int textBox, int visableNum, int ls, int rs, boolean wantChevrons, boolean wantSideArrows, int promptFont, int itemFont, int cursorFont)
    {
        promptText = "";
        this.promptFont = promptFont;
        this.itemFont = itemFont;
        hasChevrons = false;
        hasSideArrows = false;
        
        // Resource ids are one above the box numbers passed in; for example, msgBox 5 reads
        // resource 6.
        textBox++;
        if(msgBox >= 0)
        {
            msgBox++;
            promptText = ((TextResource)sceneManager.getResource(msgBox)).getStrings()[msgIdx];
            titleHeight = TextUtil.fontHeight(promptFont);
        } else
        {
            titleHeight = 0;
        }
        itemTexts = ((TextResource)sceneManager.getResource(textBox)).getStrings();
        itemHeight = TextUtil.fontHeight(itemFont);
        // A limit of zero or less shows every item, and otherwise the smaller of the limit and the
        // item count is used; for example, 7 items with limit 4 show 4.
        visibleCount = (visableNum <= 0) ? itemTexts.length : ((itemTexts.length > visableNum) ? visableNum : itemTexts.length);
        listHeight = (itemHeight + itemSpacing) * visibleCount;
        // Centers the list plus the title height and the title offset vertically, then moves the
        // list down by both, so the title sits above it.
        listY = (super.screenHeight - listHeight - titleHeight - textOffsetY) / 2 + titleHeight + textOffsetY;
        listY += offsetY;
        listX = super.screenWidth / 2;
        listX += offsetX;
        boxWidth = super.screenWidth / 2;
        // The box is one font height taller than the list, plus room for two chevrons when they
        // are wanted.
        boxHeight = listHeight + super.fontHeight;
        chevronWidth = 10;
        chevronHeight = 10;
        
        if(wantChevrons) boxHeight += (chevronHeight * 2);
        
        int width = 0;
        for(int i = 0; i < itemTexts.length; i++)
            if((width = TextUtil.stringWidth(itemTexts[i], -1) + super.fontHeight * 3) > boxWidth)
                boxWidth = width;

        boxX = (super.screenWidth - boxWidth) / 2;
        boxY = listY - (boxHeight - listHeight) / 2;
        dialogBox = ListWidget.createPlain(boxX, boxY, boxWidth, boxHeight, false);
        dialogBox.setColors(padX, padY);
        sideArrowWidth = sceneManager.readIndexedValue(70, 0, 0, 2);
        sideArrowHeight = sceneManager.readIndexedValue(70, 0, 0, 3);
        
        arrowTick = 0;
        if(wantChevrons)
        {
            hasChevrons = wantChevrons;
            chevronX1 = super.screenWidth / 2;
            // Each chevron is centered in the vertical padding above or below the list, a quarter
            // of the extra box height away from the edge.
            chevronY1 = boxY + (boxHeight - listHeight) / 4;
            chevronX2 = super.screenWidth / 2;
            chevronY2 = listY + listHeight + (boxHeight - listHeight) / 4;
        }
        if(wantSideArrows)
        {
            hasSideArrows = wantSideArrows;
        	sideArrowLeftX = super.screenWidth / 2 - boxWidth / 2;
            // The left arrow sits one and a half arrow widths left of the box, and the right arrow
            // half a width past it, both vertically centered on the box.
            sideArrowLeftX -= sideArrowWidth * 3 / 2;
            sideArrowLeftY = boxY + (boxHeight - sideArrowHeight) / 2;
            
            sideArrowRightX = super.screenWidth / 2 + boxWidth / 2;
            sideArrowRightX += sideArrowWidth / 2;
            sideArrowRightY = sideArrowLeftY;
        }
        
        // Puts the prompt title halfway between the top of the screen and the box.
        titleY = boxY / 2;
        
        // A negative item font means plain text in fixed colors. Otherwise mode 1 draws with the
        // item and cursor fonts.
        if(itemFont < 0)
        {
            itemList = new ItemList(listY + offsetY, listHeight, itemHeight + itemSpacing, 0, 0xffffff, 0xff00ff, itemTexts.length);
        }
        else
        {
            new StringBuffer().append("itemHeight =  ").append(itemHeight).toString();
            new StringBuffer().append("bothItemsHeight =  ").append(itemSpacing).toString();
            
            itemList = new ItemList(listY + offsetY, listHeight, itemHeight + itemSpacing, 1, itemFont, cursorFont, itemTexts.length);
        }

        // Every label is added with the flag true, so paintList draws each one.
        for(int i = 0; i < itemTexts.length; i++)
        	itemList.addLabel(itemTexts[i], true);
        
        setSoftKeys(ls, rs);
    }
    
    public final void setItemLayout(int x, int titleOffset, int listOffsetX, int listOffsetY, int spacing, int colorA, int colorB)
    {
        // textOffsetX, offsetX and offsetY go back to 0; only the title offset, the item spacing
        // and the two colors passed to setColors come from the arguments.
        textOffsetX = 0;
        textOffsetY = titleOffset;
        offsetX = 0;
        offsetY = 0;
        padX = colorA;
        padY = colorB;
        itemSpacing = spacing;
    }
    
    public final void setItemSelected(int index, boolean value)
    {
        // These helpers act on the itemList built by the last setupList call.
        itemList.setSelected(index, value);
    }
    
    public final void moveCursorUp()
    {
    	itemList.moveUp();
    }
    
    public final void moveCursorDown()
    {
    	itemList.moveDown();
    }
    
    public final int getSelectedIndex()
    {
    	return itemList.getCursor();
    }
    
    public final void paintList(Graphics g)
    {
        dialogBox.paintContent(g, 20, 2);
        
        if(promptText.length() > 0 )
        {
            g.setColor(0xffffff);
            TextUtil.drawAligned(g, promptText, super.screenWidth / 2 + textOffsetX, titleY + textOffsetY, 3, promptFont);
        }

        ItemList l = itemList;
        int startX = listX + offsetX;
        int startY = l.top;
        int shown = 0;
        
        // only entries flagged in checked[] take a line
        for(int index = l.topIndex; index < l.count && shown < l.rows && shown < l.count; index++)
        {
        	if(l.checked[index])
        	{
        		int color = l.normalStyle;
        		if(index == l.cursor)
        			color = l.cursorStyle;
        		// In kind 0 the style is an RGB color set on g; in other kinds it is passed as the
        		// last argument of drawAligned, the slot other calls fill with a font id.
        		if(l.kind == 0)
        		{
        			g.setColor(color);
        			TextUtil.drawAligned(g, l.labels[index], startX, startY, 17, -1);
        		}
        		else
        		{
        			TextUtil.drawAligned(g, l.labels[index], startX, startY, 17, color);
        		}
        		startY += l.unit;
        		shown++;
        	}
        }
        
        // Without side arrows, the cursor item is framed by brackets placed from its row offset
        // below topIndex times the item pitch.
        if(!hasSideArrows)
        {
            g.setColor(0xff0000);
            String s = l.labels[l.getCursor()];
            int strW = TextUtil.stringWidth(s, itemFont);
            startX = listX + offsetX - (strW / 2);
            startY = listY + offsetY + (itemList.getCursor() - itemList.topIndex) * (itemHeight + itemSpacing);
        	TextUtil.drawAligned(g, "[ ", startX, startY, 24, itemFont);
        	TextUtil.drawAligned(g, " ]", startX + strW, startY, 20, itemFont);
        }
        
        // Chevrons appear only when some items are not visible; each is two lines, a caret above
        // the list and an inverted caret below it.
        if(hasChevrons && visibleCount < itemList.count)
        {
        	g.setColor(0xffff00);
            g.drawLine(chevronX1 - chevronWidth / 2, chevronY1 + chevronHeight / 2, chevronX1, chevronY1 - chevronHeight / 2);
            g.drawLine(chevronX1, chevronY1 - chevronHeight / 2, chevronX1 + chevronWidth / 2, chevronY1 + chevronHeight / 2);
            g.drawLine(chevronX2 - chevronWidth / 2, chevronY2 - chevronHeight / 2, chevronX2, chevronY2 + chevronHeight / 2);
            g.drawLine(chevronX2, chevronY2 + chevronHeight / 2, chevronX2 + chevronWidth / 2, chevronY2 - chevronHeight / 2);
        }
        
        if(hasSideArrows)
        {
        	g.setColor(0xffff00);
        	arrowTick++;
        	// arrowTick / 2 is passed as the animation time, so the side arrows animate at half
        	// the paint rate.
        	sceneManager.draw(g, 70, 0, arrowTick / 2, sideArrowLeftX, sideArrowLeftY);
        	sceneManager.draw(g, 70, 1, arrowTick / 2, sideArrowRightX, sideArrowRightY);
        }
        
        paintSoftKeys(g);
    }
    
    public final void paintSoftKeys(Graphics g)
    {
    	// Soft-key codes are mapped to indices in softKeyLabels; a code not listed leaves t
    	// unchanged, and a negative code hides that key.
    	int v = getSoftKeyLeft();
    	String t = "";
    	switch(v)
    	{
    		case 0:
    		case 1:
    			t = softKeyLabels[3];
    			break;
    		case 104:
    			t = softKeyLabels[0];
    			break;
    		case 103:
    			t = softKeyLabels[1];
    			break;
    		case 106:
    			t = softKeyLabels[4];
    			break;
    		case 105:
    			t = softKeyLabels[5];
    			break;
    	}
    	
    	if(v >= 0)
    	{
    		// The button from resource 48 sits in the bottom-left corner, and its label is
    		// centered in a box of softKeyOffsetX by softKeyOffsetY.
    		sceneManager.draw(g, 48, 0, 0, 0, screenHeight - softKeyOffsetY);
    		TextUtil.drawAligned(g, t, softKeyOffsetX / 2, screenHeight - (softKeyOffsetY / 2), 3, labelFont);
    	}
    	
    	v = getSoftKeyRight();
    	
    	switch(v)
    	{
    		case 2:
    		case 3:
    			t = softKeyLabels[2];
    			break;
    		case 100:
    			t = softKeyLabels[6];
    			break;
    		case 5:
    			t = softKeyLabels[7];
    			break;
    		case 105:
    			t = softKeyLabels[5];
    			break;
    		case 102:
    			t = softKeyLabels[2];
    			break;
    	}
    	
    	if(v >= 0)
    	{
    		// The right button mirrors the left one against the right screen edge.
    		sceneManager.draw(g, 48, 0, 0, screenWidth - softKeyOffsetX, screenHeight - softKeyOffsetY);
    		TextUtil.drawAligned(g, t, screenWidth - (softKeyOffsetX / 2), screenHeight - (softKeyOffsetY / 2), 3, labelFont);
    	}
    }
    
    public final void showText(int msgBox, int idx, int lineCount, int textIndex, int promptFont, int textFont)
    {
    	// The text is string textIndex of resource 4 in a half-height box with box frame 20; the
    	// lineCount and textFont arguments are not read.
    	messageText = ((TextResource)sceneManager.getResource(4)).getStrings()[textIndex];
    	setupMessage(msgBox, idx, messageText, -1, promptFont, -1, -1, 2, 20);
    }
    
    public final void showHint(int msgBox, int idx, int lineCount, int textIndex, int promptFont, int textFont, int frame)
    {
    	// The text is the first string of resource 5, with prompt string 5 of resource 1, because
    	// setupMessage adds one to box 0; only promptFont is taken from the arguments.
    	messageText = ((TextResource)sceneManager.getResource(5)).getStrings()[0];
    	setupMessage(0, 5, messageText, -1, promptFont, -1, -1, 2, 3);
    }
    
    public final void showTextWithId(int msgBox, int idx, int textId2, int path, int promptFont, int textFont, int leftKey, int rightKey, int frame)
    {
    	// The text is the first string of resource textId2 + 1, in a box sized for one line, with
    	// left key 0 and right key 2.
    	messageText = ((TextResource)sceneManager.getResource(textId2 + 1)).getStrings()[0];
    	setupMessage(msgBox, idx, messageText, 1, promptFont, -1, 0, 2, 3);
    }
    
    private void setupMessage(int msgBox, int idx, String title, int wantArrows, int promptFont, int textFont, int ls, int rs, int boxFrame) 
    {
    	int titleOffset = 0;
    	promptText = "";
    	
    	if(msgBox >= 0)
        {
            msgBox++;
            promptText = ((TextResource)sceneManager.getResource(msgBox)).getStrings()[idx];
            this.promptFont = promptFont;
            // The prompt offset reuses titleHeight from the last setupList call.
            titleOffset = titleHeight;
        }
    	this.boxFrame = boxFrame;
    	    	
    	messageText = title;
        // The box is two thirds of the screen wide; for example, 240 px gives a width of 160 at x
        // 40.
        boxWidth = (super.screenWidth << 1) / 3;
        if(wantArrows <= 0)
        {
            boxHeight = super.screenHeight / 2;
        } else
        {
            int lineHeight = TextUtil.fontHeight(textFont);
            boxHeight = lineHeight * wantArrows + lineHeight;
        }
        boxX = (super.screenWidth - boxWidth) / 2;
        boxY = (super.screenHeight - boxHeight - titleOffset) / 2 + titleOffset; 
        titleY = boxY / 2;
        
        messageBox = ListWidget.createPlain(boxX, boxY, boxWidth, boxHeight, false);
        messageBox.setColors(padX, padY);
        messageBox.setText(title, 0, textFont);
        messageBox.paddingX = 15;
        messageBox.paddingY = 15;
        
        setSoftKeys(ls, rs);
    }
    
    public final void scrollMessageDown()
    {
        // Each call moves the message text by one step of scroll, down for 1 and up for -1.
        messageBox.scroll(1);
    }
    
    public final void scrollMessageUp()
    {
        messageBox.scroll(-1);
    }
    
    public final void paintMessage(Graphics g)
    {
        paintBoxFrame(g, messageBox);
        
        messageBox.paintContent(g, boxFrame, 2);
        
        arrowTick++;
        
        //up arrow once scrolled past the first line
        if(messageBox.firstLine > 0)
        {
            sceneManager.draw(g,
            		70, 2, arrowTick, 
            		(super.screenWidth - arrowOffsetX) / 2,
            		messageBox.y - arrowOffsetY - 5);
        }
        if(messageBox.thumbHeight + messageBox.thumbOffset + messageBox.y < messageBox.y + messageBox.height)
        {
        	sceneManager.draw(g,
        			70, 3, arrowTick, 
        			(super.screenWidth - arrowOffsetX) / 2,
            		messageBox.y + messageBox.height + 10);
        }

        if(promptText.length() > 0) {
            g.setColor(0xffffff);
            TextUtil.drawAligned(g, promptText, super.screenWidth / 2, titleY, 3, promptFont);
        }
        
        paintSoftKeys(g);
    }
    
    public static void paintBoxFrame(Graphics g, ListWidget box)
    {
    	// Fills a rectangle 5 px larger than the box on each side, the same margin paintNinePatch
    	// uses for its border.
    	GraphicsUtil.drawGradient(g, 123, 110, 150, 0xff, 0xff, 0xff, box.x - 5, box.y - 5, box.width + 10, box.height + 10, false);
    }
    
    public final void paintNinePatch(Graphics g, ListWidget lw, int p) 
    {
    	// Every piece of resource 84 has its x, y, width and height at value positions 0 to 3.
    	// Pieces 0 to 3 are the corners, 4 and 5 tile the top and bottom edges, and 6 and 7 tile
    	// the sides.
    	int count = sceneManager.getLength(84);
    	ListWidget frame = ListWidget.createWithLabel(lw.x - 5, lw.y - 5, lw.width + 10, lw.height + 10, -1);
    	
    	int[] pieceW = new int[count];
    	int[] pieceH = new int[count];
    	int[] pieceX = new int[count];
    	int[] pieceY = new int[count];
    	for (int i = 0; i < count; i++) 
    	{
    		pieceX[i] = sceneManager.readIndexedValue(84, i, 0, 0);
    		pieceY[i] = sceneManager.readIndexedValue(84, i, 0, 1);
    		pieceW[i] = sceneManager.readIndexedValue(84, i, 0, 2);
    		pieceH[i] = sceneManager.readIndexedValue(84, i, 0, 3);
    	}
    	
    	// top and bottom edges, tiled with piece 4 and 5
    	int corner = pieceW[0] + pieceX[0];
    	// The tile count rounds the span between the corners up to whole tiles. For example, a 154
    	// px span with 16 px tiles gives 10, and the loop draws 11; the clip trims the overhang.
    	// Because tiles * pieceW[4] is a multiple of pieceW[4], excess is 0, so shift and extra
    	// are 0 and tiles sit end to end.
    	int tiles = ((frame.width - (corner << 1)) + pieceW[4] - 1) / pieceW[4];
    	int excess = (tiles * pieceW[4]) % pieceW[4];
    	int extra = excess % (tiles + 1);
    	int shift = excess / (tiles + 1);
    	int pos = frame.x + corner;
    	int edge = frame.y;
    	g.setClip(pos, 0, frame.width - (corner << 1), screenHeight);
    	for (int i = 0; i < tiles + 1; i++) 
    	{
    		int tile = pos - shift;
    		if (extra > 0) 
    		{
    			tile--;
    			extra--;
    		}
    		sceneManager.draw(g, 84, 4, 0, tile, edge);
    		sceneManager.draw(g, 84, 5, 0, tile, edge + frame.height);
    		pos = tile + pieceW[4];
    	}
    	
    	// left and right edges, tiled with piece 6 and 7
    	corner = pieceH[0] + pieceY[0];
    	// The same rounding is used vertically with piece 6 height, clipped to the rows between
    	// the top and bottom corners.
    	tiles = ((frame.height - (corner << 1)) + pieceH[6] - 1) / pieceH[6];
    	excess = (tiles * pieceH[6]) % pieceH[6];
    	extra = excess % (tiles + 1);
    	shift = excess / (tiles + 1);
    	edge = frame.x;
    	pos = frame.y + corner;
    	g.setClip(0, pos, screenWidth, frame.height - (corner << 1));
    	for (int i = 0; i < tiles + 1; i++) 
    	{
    		int tile = pos - shift;
    		if (extra > 0) 
    		{
    			tile--;
    			extra--;
    		}
    		sceneManager.draw(g, 84, 6, 0, edge, tile);
    		sceneManager.draw(g, 84, 7, 0, edge + frame.width, tile);
    		pos = tile + pieceH[6];
    	}
    	
    	// The clip is reset before the corners are drawn, so they are not cut by the edge clip.
    	g.setClip(0, 0, screenWidth, screenHeight);
    	sceneManager.draw(g, 84, 0, 0, frame.x, frame.y);
    	sceneManager.draw(g, 84, 1, 0, frame.x + frame.width, frame.y);
    	sceneManager.draw(g, 84, 2, 0, frame.x, frame.y + frame.height);
    	sceneManager.draw(g, 84, 3, 0, frame.x + frame.width, frame.y + frame.height);
    }
    
    public final int[] loadIntArray() 
    {
    	int[] values = new int[8];
    	byte[][] result = new byte[1][32];
    	
        // Reads record 0 into one 32-byte buffer and unpacks eight 4-byte ints, matching the
        // default written in onStateEnter.
        super.loadRecords(result, 0);
        
        for (int i = 0; i < values.length; i++)
        {
            values[i] = TextUtil.readInt(result[0], i << 2);
        }

        return values;
    }
    
    public final int[][] loadIntMatrix() {
    	int[][] values = new int[3][8];
    	byte[][] result = new byte[3][32];
    	
        // Reads three 32-byte records starting at index 1, with the same eight-int layout as the
        // -1 defaults in records 1 to 3.
        super.loadRecords(result, 1);
        
        for (int i = 0; i < values.length; i++)
        {
            for (int j = 0; j < values[i].length; j++)
            	values[i][j] = TextUtil.readInt(result[i], j << 2);
        }
        
        return values;
    }


    private Image arrowImages[];
    private int imageWidths[];
    private int imageHeights[];
    private Image frameImages[];
    private int arrowWidth;
    private int arrowHeight;
    
    private int maxFrameWidth;
    private int maxFrameHeight;
    private int columns;
    private int gap;
    private int startX;
    private int startY;
    /**
     * The highest bar progress shown in the current load; it is reset to 0 when the title state is
     * entered.
     */
    public int scrollIndex;
    private int scrollRange;
    private int loadingTick;
    /**
     * The highest percentage shown in the current load, held the same way as scrollIndex.
     */
    public int percent;
    private boolean initialized;
    
    /**
     * Counts updates spent on the last title frame; it restarts the animation above 100.
     */
    private int idleCounter;
    
    /**
     * Becomes true once onSceneEnd has read the title resources, and false on each title entry.
     */
    private boolean active2;
    private int currentFrame;
    private int frameTotal;
    private int frameTick;
    private int frameDuration;
    private int fadeLevel;
    private int fadeColor;
    private boolean fadeIn;
    private String titleText;
    
    private FightScene stateHandler;
    public int player1Font;
    public int player2Font;
    public int smallFont;
    public int menuFont;
    public int labelFont;
    public int comboFont;
    public int titleFont;
    private int softKeyOffsetX;
    private int softKeyOffsetY;
    private int arrowOffsetX;
    private int arrowOffsetY;
    private String softKeyLabels[];
    private ListWidget menuBox;
    private Random random;
    
    private boolean hasSideArrows;
    private boolean hasChevrons;
    private int chevronWidth;
    private int chevronHeight;
    private int sideArrowWidth;
    private int sideArrowHeight;
    private int chevronX1;
    private int chevronY1;
    private int chevronX2;
    private int chevronY2;
    private int sideArrowLeftX;
    private int sideArrowLeftY;
    private int arrowTick;
    private int sideArrowRightX;
    private int sideArrowRightY;
    private int titleY;
    private int listX;
    private int listY;
    private int listHeight;
    private int textOffsetX;
    private int textOffsetY;
    /**
     * The prompt height set by setupList, which setupMessage also uses as its title offset.
     */
    private int titleHeight;
    private int offsetX;
    private int offsetY;
    private int itemHeight;
    private int itemSpacing;
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    private int visibleCount;
    private int promptFont;
    private int itemFont;
    private int padX;
    private int padY;
    private ItemList itemList;
    private ListWidget dialogBox;
    private String promptText;
    private String itemTexts[];
    /**
     * The frame style passed to messageBox.paintContent: 20 for showText and 3 for the other
     * message calls.
     */
    private int boxFrame;
    private String messageText;
    public ListWidget messageBox;
}
