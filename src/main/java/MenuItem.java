/*
 * A single menu entry whose int type code selects how paint draws it and how getHeight measures
 * it. Constructors store the content and optional indexes into MainCanvas.texts, then mostly call
 * configureByType to pick a font and start a sprite. paint draws optional heading lines, then the
 * content, then the text looked up through refIndexes, and finally translates the Graphics origin
 * below the item so the next item can paint at its own y. startScroll and updateScroll run a
 * back-and-forth marquee that paint advances on each frame for the selected text item.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

    /**
     * Type codes used by configureByType, paint and getHeight; any other value falls into the
     * default branches, gets font 2 and draws nothing.
     */
    private static final int    TEXT = 0,
                                TEXT_BOX = 1,
                                RADIOBUTTON = 3,
                                BAR = 4,
                                PROGRESSBAR = 5,
                                SPRITE = 6,
                                BACKGROUND = 8,
                                LABEL_TWO = 9;

    /**
     * y starts at 2 and is both the draw offset inside the translated Graphics and part of the
     * translation applied after painting.
     */
    public int                  x,
                                y = 2,
                                type;
    /**
     * For TEXT and BAR the runtime class of content picks the sub-case, so the same type can hold
     * a String, array, Image or nested MenuItem.
     */
    public Object               content;
    /**
     * Indexes into MainCanvas.texts, drawn after any content; for the long BAR form the first
     * entry is reused as a leftward pixel shift.
     */
    public int[]                refIndexes = null;
    /**
     * index selects the element of array content or of refIndexes; the five-argument constructor
     * reuses it as the right column's offset.
     */
    public int                  textIndex = -1,
                                index;
    /**
     * Optional heading lines drawn in font 2 above the item; null entries are skipped and take no
     * height.
     */
    public String[]             lines = null;
    public int                  topOffset;
    public boolean              highlighted;
    public Menu                 owner;
    public int                  font,
                                id;
    /**
     * Filled in by startScroll; clipWidth is the visible width centred on x = 0 and textWidth the
     * measured text width.
     */
    private int                 clipWidth = 0,
                                textWidth = 0;
    /**
     * scrollState is 0 when still, -1 moving left and 1 moving right; scrollOffset is the current
     * pixel shift.
     */
    public int                  scrollState = 0,
                                scrollOffset = 0;
    public int                  extra = -1;


    /**
     * The caller's array is kept as given, so later changes to it show up in paint.
     */
    public MenuItem( int type, int[] refIndexes, Object content ) {
        this.type = type;
        this.refIndexes = refIndexes;
        this.content = content;

        configureByType( type );
    }


    /**
     * With type TEXT the int[] branch of paint draws values[index] as a decimal number.
     */
    public MenuItem( int type, int[] values ) {
        this.type = type;
        this.refIndexes = null;
        this.content = values;

        configureByType( type );
    }


    public MenuItem( int type, int refIndex, Object content ) {
        this.type = type;
        // A negative refIndex means no text reference, so refIndexes stays null and only content
        // is drawn.
        if( refIndex >= 0 ) {
            refIndexes = new int[ 1 ];
            refIndexes[ 0 ] = refIndex;
        }
        this.content = content;

        configureByType( type );
    }


    public MenuItem( int type, int refIndex, int extra ) {
        this.type = type;
        this.extra = extra;
        if( refIndex >= 0 ) {
            refIndexes = new int[ 1 ];
            refIndexes[ 0 ] = refIndex;
        }
        // With no content, paint and getHeight rely on refIndexes alone.
        content = null;
        configureByType( type );
    }


    /**
     * This constructor skips configureByType, so font stays 0. The spacing value is stored in
     * index, which paint uses as the right-hand column's x offset.
     */
    public MenuItem( int type, String text0, String text1, String text2, int spacing ) {
        this.type = type;

        String[] temp = new String[ 3 ];
        temp[ 0 ] = text0;
        temp[ 1 ] = text1;
        temp[ 2 ] = text2;
        content = temp;
        refIndexes = null;
        this.index = spacing;
    }


    /**
     * TEXT and BACKGROUND use font 0 and every other type font 2; SPRITE content must be a Sprite,
     * which is started and made visible here before its first paint.
     */
    private void configureByType( int type ) {
        switch( type ) {
            case TEXT:
            case BACKGROUND:
                font = 0;
                break;


            case SPRITE:
                ( ( Sprite ) content ).start();
                ( ( Sprite ) content ).visible = true;
                font = 2;
                break;


            default:
                font = 2;
                break;
        }
    }


    public final void paint( Graphics g, int anchor ) {
        int txtHeight = topOffset;

        // Heading lines are drawn only after MainCanvas.texts is loaded and its slot at textIndex
        // is non-null.
        if( lines != null && MainCanvas.texts != null && MainCanvas.texts[ textIndex ] != null ) {
            txtHeight = 0;
            for( int i = 0; i < lines.length; i++ ) {
                if( lines[ i ] != null ) {
                    Font.drawString( 2, lines[ i ], x, ( y + txtHeight + 2 ), anchor );
                    txtHeight += Font.getHeight( 2 );
                }
            }
            // Shifting by the heading height puts the content below it; two lines of height 10
            // give txtHeight 20.
            g.translate( 0, txtHeight );
        }


        if( content != null ) {
            switch( type ) {

                case TEXT:
                    int aLeft = x;
                    if( content instanceof String )
                        Font.drawString( font, ( String ) content, aLeft, y, anchor );
                    else if( content instanceof String[] )
                        Font.drawString( font, ( ( String[] ) content )[ index ], aLeft, y, anchor );
                    else if( content instanceof MenuItem )
                        ( ( MenuItem ) content ).paint( g, anchor );
                    else if( content instanceof Image ) {
                        // Images are drawn at x 0, ignoring x.
                        GMIDlet.drawImage( ( Image ) content, 0, y, anchor );
                    } else if( content instanceof MenuItem[] )
                        ( ( MenuItem[] ) content )[ index ].paint( g, anchor );
                    else if( content instanceof int[] )
                        Font.drawString( font, "" + ( ( int[] ) content )[ index ], aLeft, y, anchor );
                    break;


                case TEXT_BOX:
                    Font.drawString( font, ( String ) content, x, y, anchor );
                    break;


                // A two-byte array holds an image index and an anchor; a longer one draws a frame
                // of GMIDlet.images[bar[0]] using bar[1] to bar[4].
                case BAR:
                    if( content instanceof byte[] ) {
                        byte[] bar = ( byte[] ) content;
                        if( bar.length == 2 )
                            GMIDlet.drawImage( bar[ 0 ], 0, y, bar[ 1 ] );
                        else {
                            int offsetX = ( refIndexes != null ) ? refIndexes[ 0 ] : 0;
                            GMIDlet.drawFrame( GMIDlet.images[ bar[ 0 ] ], -offsetX, y, bar[ 1 ], bar[ 2 ], bar[ 3 ], bar[ 4 ] );
                        }
                    } else if( content instanceof Image )
                        GMIDlet.drawImage( ( Image ) content, 0, y, anchor );
                    break;


                case PROGRESSBAR:
                    // bar holds progress, full width and height, plus a per-paint step when it has
                    // four entries; the bar is centred on x 0 by starting at minus half the width.
                    g.setColor( 0xE0E0E0 );

                    byte[] bar = ( byte[] ) content;
                    final byte progress = bar[ 0 ];
                    if( bar.length == 3 )
                        g.fillRect( -( bar[ 1 ] >> 1 ), y, bar[ 1 ] * Math.min( progress, 100 ) / 100, bar[ 2 ] );
                    else {
                        // indeterminate bar: a slider that advances by bar[3] each paint
                        int width = bar[ 1 ] >> 2;
                        // The slider is a quarter of the width; with width 100 and progress 40 it
                        // is 25 wide and starts at 75 * 40 / 100 - 50 = -20.
                        g.fillRect( ( ( bar[ 1 ] - width ) * progress / 100 ) - ( bar[ 1 ] >> 1 ), y, width, bar[ 2 ] );

                        int newProgress = progress + bar[ 3 ];
                        // Taking the sum modulo 101 keeps progress within 0 to 100 so it fits the
                        // byte; 98 plus a step of 5 gives 103, which wraps to 2.
                        bar[ 0 ] = ( byte ) ( newProgress % 101 );
                    }
                    g.setColor( 0xBBBBFF );
                    g.drawRect( -( bar[ 1 ] >> 1 ), y, bar[ 1 ], bar[ 2 ] );
                    break;


                case SPRITE:
                    // The sprite advances only while its owner menu is animating but is drawn
                    // either way.
                    if( owner.animating )
                        ( ( Sprite ) content ).update();
                    ( ( Sprite ) content ).drawFrame( 0, y );
                    break;


                case BACKGROUND:
                    int aTop = y;
                    // Lines are spaced by font height plus 2, the same step getHeight uses.
                    int lineHeight = Font.getHeight( font ) + 2;
                    for( int i = 0; i < ( ( String[] ) content ).length; i++ ) {
                        Font.drawString( font, ( ( String[] ) content )[ i ], x, aTop, anchor );
                        aTop += lineHeight;
                    }
                    break;


                case LABEL_TWO:
                    String[] texts = ( String[] ) content;
                    // Three columns: the first centred on x, the second left-aligned two spaces'
                    // width right of x, the third right-aligned at x + index.
                    Font.drawString( font, texts[ 0 ], x, y, Graphics.HCENTER | Graphics.TOP );
                    Font.drawString( font, texts[ 1 ], x + Font.stringWidth( 2, "  " ), y, Graphics.LEFT | Graphics.TOP );
                    Font.drawString( font, texts[ 2 ], x + index, y, Graphics.RIGHT | Graphics.TOP );
                    break;


                default:
            }
            // nested items translate the graphics themselves
            if( type == TEXT && ( ( content instanceof MenuItem ) || ( content instanceof MenuItem[] ) ) )
                return;
        }

        // This path runs even when content was drawn above, so an item can show both.
        if( refIndexes != null ) {
            switch( type ) {

                case TEXT:
                    if( MainCanvas.texts != null ) {
                        // With refIndexes {7, 8, 9}, index 1 reads texts[8], while index 5 is out
                        // of range and falls back to texts[7].
                        int stringRef = ( refIndexes.length > 1 && index < refIndexes.length ) ? index : 0;
                        String text = MainCanvas.texts[ refIndexes[ stringRef ] ];

                        // The scrolling selected item draws through a clip of clipWidth centred on
                        // x 0, left-anchored at the clip's left edge plus scrollOffset, and moves
                        // one step per paint.
                        if( this == owner.selectedItem && scrollState != 0 ) {
                            GMIDlet.graphics.setClip( -clipWidth / 2, 0, clipWidth, MainCanvas.instance.getHeight() );
                            Font.drawString( font, text, x - ( ( clipWidth / 2 ) ) + scrollOffset, y, Graphics.TOP | Graphics.LEFT );
                            updateScroll();
                        } else
                            Font.drawString( font, text, x, y, anchor );
                    }
                    break;


                case TEXT_BOX:
                    Font.drawString( font, MainCanvas.texts[ refIndexes[ 0 ] ], x, y, anchor );
                    break;


                case BACKGROUND:
                    int offset = 0;
                    int lineHeight = Font.getHeight( font ) + 2;
                    // Each referenced text is a separate line, spaced like the BACKGROUND String[]
                    // case.
                    for( int i = 0; i < refIndexes.length; i++ ) {
                        Font.drawString( font, MainCanvas.texts[ refIndexes[ i ] ], x, y + offset, anchor );
                        offset += lineHeight;
                    }
                    break;


                default:
            }
        }
        // Net shift is y + getHeight, as the earlier heading shift is subtracted here; without
        // heading lines txtHeight equals topOffset, so the shift is y + getHeight - topOffset.
        g.translate( 0, y + getHeight() - txtHeight );
    }


    /**
     * Only RADIOBUTTON, TEXT and BACKGROUND items count as interactive.
     */
    public final boolean isInteractive() {
        return ( ( type == RADIOBUTTON ) || ( type == TEXT ) || ( type == BACKGROUND ) );
    }


    /**
     * Mirrors the branches of paint so each kind reports the height it occupies; the Image cases
     * return the image height without topOffset.
     */
    public final int getHeight() {
        int h = topOffset;

        if( content != null ) {
            switch( type ) {

                case TEXT:
                    if( content instanceof MenuItem )
                        return h + ( ( MenuItem ) content ).getHeight();
                    if( content instanceof MenuItem[] )
                        return h + ( ( MenuItem[] ) content )[ index ].getHeight();
                    if( content instanceof Image )
                        return ( ( Image ) content ).getHeight();
                    return h + Font.getHeight( font );


                case TEXT_BOX:
                case LABEL_TWO:
                    if( content instanceof MenuItem )
                        return h + ( ( MenuItem ) content ).getHeight();
                    if( content instanceof MenuItem[] )
                        return h + ( ( MenuItem[] ) content )[ index ].getHeight();
                    return h + Font.getHeight( font );


                case BAR:
                    if( content instanceof byte[] ) {
                        byte[] bar = ( byte[] ) content;
                        // The short form uses the whole image height; otherwise the image height
                        // is divided by bar[2], so a 60-pixel image with bar[2] = 3 gives 20.
                        return h + ( ( bar.length == 2 ) ? GMIDlet.getImageHeight( bar[ 0 ] ) : GMIDlet.getImageHeight( bar[ 0 ] ) / bar[ 2 ] );
                    }
                    if( content instanceof Image )
                        return ( ( Image ) content ).getHeight();
                    return h + ( ( byte[] ) content )[ 2 ];


                case PROGRESSBAR:
                    return h + ( ( byte[] ) content )[ 2 ];


                case SPRITE:
                    // A sprite's height is the bottom of its box, its top offset plus box height.
                    return h + ( ( Sprite ) content ).getBoxY() + ( ( Sprite ) content ).getBoxHeight();


                case BACKGROUND:
                    // Three lines in a font 10 pixels high give 3 * 12 = 36 plus topOffset.
                    return h + ( ( String[] ) content ).length * ( Font.getHeight( font ) + 2 );


                default:
            }
        }

        if( refIndexes != null ) {
            switch( type ) {

                case TEXT:
                case TEXT_BOX:
                    return h + Font.getHeight( font );


                case BACKGROUND:
                    return h + refIndexes.length * ( Font.getHeight( font ) + 2 );


                default:
            }
        }
        return h;
    }


    // enables marquee scrolling when the text is wider than the clip
    public final void startScroll( int clipWidth ) {
        // Scrolling stays off unless the referenced text exists and is wider than clipWidth;
        // scrollOffset is not reset here.
        scrollState = 0;
        String text = null;
        if( refIndexes != null )
            text = MainCanvas.texts[ refIndexes[ ( refIndexes.length > 1 && index < refIndexes.length ) ? index : 0 ] ];

        if( text != null ) {
            this.clipWidth = clipWidth;
            textWidth = Font.stringWidth( font, text );
            // Text 150 wide in a 100-pixel clip starts scrolling left.
            if( textWidth > this.clipWidth )
                scrollState = -1;
        }
    }


    // moves the text one pixel, reversing direction at either end
    public final void updateScroll() {
        // The direction flips only after the offset passes an end, so with clip 100 and text 150
        // the offset runs from 0 down to -51 and back up to 1 before turning again.
        if( scrollState == 0 )
            return;

        if( scrollState == -1 ) {
            if( scrollOffset < clipWidth - textWidth )
                scrollState = 1;
        } else if( scrollOffset > 0 )
            scrollState = -1;
        scrollOffset += scrollState;
    }
}
