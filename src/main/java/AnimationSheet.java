/*
 * Loads a sprite sheet image plus a binary table of source rectangles, multi-part frames and frame
 * sequences, and draws one frame by blitting each of its parts with its own transform. The
 * constructor reads the table in the order rectangles, frames, sequences. drawSequence then
 * resolves sequence to frame to each part's rectangle, can mirror the whole frame horizontally,
 * and places every part relative to the given point.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimationSheet {
    private Image sheetImage;
    private short[]   rects;
    private byte[][] frameData;
    /**
     * Each entry lists frame indices; Actor and Projectile read its lengths to step and wrap
     * frames.
     */
    public byte[][] sequences;
    /**
     * Big-endian layout: a short rectangle count with four shorts per rectangle (x, y, width,
     * height), a short frame count with a byte part count and four bytes per part, then a short
     * sequence count with a byte length and that many frame-index bytes. Any failure, including a
     * missing resource, is printed and leaves the tables not yet reached null.
     */
    public AnimationSheet(String imagePath, String dataPath) {
        this.sheetImage = GameUtils.loadImage(imagePath);
        InputStream is = null;
        try {
            is = "a".getClass().getResourceAsStream(dataPath);//用来获取静态资源
            DataInputStream dis = new DataInputStream(is);
            this.rects = new short[dis.readShort() * 4];//读取矩形表
            for (int i = 0; i < rects.length / 4; ++i) {
                this.rects[i * 4 + 0] = dis.readShort();
                this.rects[i * 4 + 1] = dis.readShort();
                this.rects[i * 4 + 2] = dis.readShort();
                this.rects[i * 4 + 3] = dis.readShort();
            }
            short numFrames = dis.readShort();
            this.frameData = new byte[numFrames][];
            for (int f = 0; f < numFrames; ++f) {
                // Part and sequence counts are signed bytes, so a count above 127 gives a negative
                // array size and aborts the load.
                byte numParts = dis.readByte();
                this.frameData[f] = new byte[numParts * 4];
                dis.readFully(this.frameData[f]);
            }
            short numSequences = dis.readShort();
            this.sequences = new byte[numSequences][];
            for (int s = 0; s < numSequences; ++s) {
                byte seqLen = dis.readByte();
                this.sequences[s] = new byte[seqLen];
                for (int fi = 0; fi < seqLen; ++fi) {
                    this.sequences[s][fi] = dis.readByte();
                }
            }      
            System.out.println("动画载入成功");
        }
        catch (Exception e) {
            System.out.println("动画载入err" + e);
        }
        finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {}
        }
    }

    //绘制动画图片的帧
    public void drawSequence(Graphics g, int flipHoriz, int x, int y, byte animation, byte frame) {
        boolean flipH = flipHoriz != 0;
        boolean flipV = false; // never flipped vertically
        int frameIdx = this.sequences[animation][frame];
        byte[] parts = this.frameData[frameIdx];
        int sheetW = this.sheetImage.getWidth();
        int sheetH = this.sheetImage.getHeight();
        for (int pi = 0; pi < parts.length; pi += 4) {
            // Each part is four bytes. The first is a rectangle index stored minus 128, so byte
            // -128 selects rectangle 0 and 127 selects 255; then come a transform code and signed
            // x and y offsets.
            int rectIdx = (parts[pi]     + 128 & 0xFFFF) * 4;//先位运算再乘
            int transform = parts[pi + 1] & 0xFFFF;
            int trans = Sprite.TRANS_NONE;//倒转角度
            // Rectangle values are read as unsigned 16-bit, then width and height are cut so the
            // source stays inside the sheet; an empty result skips the part.
            int srcX  = this.rects[rectIdx] & 0xFFFF;
            int srcY  = this.rects[rectIdx + 1]  & 0xFFFF;
            int srcW  = this.rects[rectIdx + 2]  & 0xFFFF;
            int srcH   = this.rects[rectIdx + 3]  & 0xFFFF;
            if (srcX + srcW > sheetW) srcW = sheetW - srcX;
            if (srcY + srcH > sheetH) srcH = sheetH - srcY;// 指在超出图片时剪裁坐标
            if (srcW > 0 && srcH > 0) {
                int drawX;
                if (!flipH) {
                    // Unflipped, a part sits left of x by its offset plus its drawn width, which
                    // is srcH for codes 4 and up because those turn it a quarter. With offset 5,
                    // width 12 and x 100, the part lands at 83; flipped, it starts at 105.
                    if (transform >= 4) drawX = x - (parts[pi + 2] + srcH);
                    else drawX = x - (parts[pi + 2] + srcW);
                } else {
                    drawX = x + parts[pi + 2];
                }
                int drawY;
                if (!flipV) {
                    drawY = y + parts[pi + 3];
                } else {
                    drawY = y - parts[pi + 3];
                }
                // Unflipped code 0 is drawn mirrored and flipped code 0 plain. Each other code
                // pairs a rotation with its mirror image, and some shift drawX or drawY by the
                // part's width or height before the top-left anchored draw.
                switch (transform) {
                    case 0: {
                        if (!flipH) { trans = Sprite.TRANS_MIRROR; }
                        else { trans = Sprite.TRANS_NONE; }
                        break;
                    } 
                    case 1: {
                        if (!flipH) {
                            trans = Sprite.TRANS_NONE;
                            drawX += srcW;
                        } else {
                            trans = Sprite.TRANS_MIRROR;
                            drawX -= srcW;
                        }
                        break;
                    } 
                    case 2: {
                       if (!flipH) { trans = Sprite.TRANS_ROT180; }
                        else { trans = Sprite.TRANS_MIRROR_ROT180; }
                        drawY -= srcH;
                        break;
                    }
                    case 3: {
                        if (!flipH) {
                            trans = Sprite.TRANS_MIRROR_ROT180; 
                            drawX += srcW;
                        } else {
                            trans = Sprite.TRANS_ROT180; 
                            drawX -= srcW;
                        }
                        drawY -= srcH;
                        break;
                    }
                    case 4: {
                        if (!flipH) {
                            trans = Sprite.TRANS_MIRROR_ROT270; 
                            drawX += srcH;
                        } else {
                            trans = Sprite.TRANS_ROT90; 
                            drawX -= srcH;
                        }
                        break;
                    }
                    case 5: {
                       if (!flipH) { trans = Sprite.TRANS_MIRROR_ROT90; }
                        else { trans = Sprite.TRANS_ROT270; }
                        drawY -= srcW;
                        break;
                    }
                    case 6: {
                        if (!flipH) {
                            trans = Sprite.TRANS_ROT270; 
                            drawX += srcH;
                        } else {
                            trans = Sprite.TRANS_MIRROR_ROT90; 
                            drawX -= srcH;
                        }
                        drawY -= srcW;
                        break;
                    }
                    case 7: {
                        if (!flipH) { trans = Sprite.TRANS_ROT90; }
                        else { trans = Sprite.TRANS_MIRROR_ROT270; }
                        break;
                    }
                    default: {}
                }
                TankWarCanvas.drawRotatedImage(g, this.sheetImage, srcX, srcY, srcW, srcH, trans, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Each call ends with the clip set to the 400 by 400 area at the origin, whatever it was
        // on entry.
        g.setClip(0, 0, 400, 400);
    }
}
