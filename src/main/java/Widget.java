/*
 * Models one rectangular screen element on a fixed 360-pixel-high screen. configure turns raw
 * parameters into a base rectangle, and layout derives the current rectangle from it, optionally
 * centred vertically around a content height. paint draws the background and paintFrame draws the
 * border, both from the current rectangle using the attached TileMap. The static members run one
 * shared two-phase animation on sequences 6 and 7 of GameScreen2.mainMap and hand control back to
 * the game screen when the active phase ends. cur* stay zero until layout runs, so call configure,
 * then layout, then the painting methods.
 */
import javax.microedition.lcdui.Graphics;

/**
 * <b>Widget</b> 控件类用于实现游戏中大部分的文字区域和选择区域
 *
 */
public final class Widget {

    /**
     * 单位尺度
     */
    public static final int unitScale = (1920 / GameScreen2.getWidth()) << 10;
    /**
     * 绘制模式<br>
     * 1:绘制单块图像<br>
     * 2:绘制图像阵列<br>
     * 3:填充矩形区域<br>
     * 4:填充垂直方向的渐进色<br>
     * 5:填充水平方向的渐进色<br>
     */
    private int drawMode;
    /**
     * 填充颜色(若绘制模式为3,4,5)
     */
    private int fillColor;
    /**
     * 边界颜色(若绘制模式为4,5)
     */
    private int borderColor;
    /**
     * 对齐模式标志<br>
     * 1:水平居中<br>
     * 4:水平左对齐<br>
     * 8:水平右对齐<br>
     * 2:垂直居中<br>
     * 16:垂直顶对齐<br>
     * 32:垂直底对齐<br>
     */
    private int alignFlags;
    /**
     * 所使用的图像编号(若绘制模式为1,2)
     */
    private int imageIndex;
    /**
     * 边框类型<br>
     * 1:上下边框<br>
     * 2:左右边框<br>
     * 3:完整边框<br>
     */
    private int layoutType;

    /**
     * 绘制锚标志 同对齐模式标志
     */
    private int anchorFlags;
    /**
     * 绘制区域左上X坐标
     */
    private int baseX;
    /**
     * 绘制区域左上Y坐标
     */
    private int baseY;
    /**
     * 绘制区域宽度
     */
    private int baseWidth;
    /**
     * 绘制区域高度
     */
    private int baseHeight;
    /**
     * X边切边宽度
     */
    private int marginX;
    /**
     * Y边切边宽度
     */
    private int marginY;
    /**
     * 顶部封补宽度
     */
    private int paddingTop;
    /**
     * 底部封补宽度
     */
    private int paddingBottom;
    /**
     * 当前区域左上X坐标
     */
    private int curX;
    /**
     * 当前区域左上Y坐标
     */
    private int curY;
    /**
     * 当前区域宽度
     */
    private int curWidth;
    /**
     * 当前区域高度
     */
    private int curHeight;
    /**
     * 操作代码<br>
     * 操作为 -2 或 -1 时为其值, 否则为 0<br>
     */
    private int pendingCode = 0;
    /**
     * 操作值
     */
    private int codeValue = 0;
    /**
     * 此控件所使用的平铺地图{@link TileMap}
     */
    private TileMap tileMap = null;
    /**
     * 此控件所属的文本区{@link TextBundle}
     */
    private TextBundle textBundle = null;
    /**
     * 是否以纵向居中方式布局
     */
    private boolean centered;
    /**
     * 保存的剪辑区左上X坐标
     */
    private int savedClipX;
    /**
     * 保存的剪辑区左上Y坐标
     */
    private int savedClipY;
    /**
     * 保存的剪辑区宽度
     */
    private int savedClipWidth;
    /**
     * 保存的剪辑区高度
     */
    private int savedClipHeight;
    /**
     * 当前的动画帧
     */
    public static int frameIndex;
    /**
     * 是否正在播放动画
     */
    public static boolean animating;
    /**
     * 动画结束后交给游戏屏幕处理的值
     */
    public static int animationTarget;
    /**
     * 动画结束后绑定到菜单的数据
     */
    public static int[] animationAction;

    /**
     * 获取绘制区域左上X坐标
     */
    final int getBaseX() {
        return baseX;
    }

    /**
     * 获取绘制区域左上Y坐标
     */
    final int getBaseY() {
        return baseY;
    }

    /**
     * 获取绘制区域宽度
     */
    final int getBaseWidth() {
        return baseWidth;
    }

    /**
     * 获取绘制区域高度
     */
    final int getBaseHeight() {
        return baseHeight;
    }

    /**
     * 获取当前区域左上X坐标
     */
    public final int getCurX() {
        return curX;
    }

    /**
     * 获取当前区域左上Y坐标
     */
    public final int getCurY() {
        return curY;
    }

    /**
     * 获取区域布局Y坐标
     */
    public final int getLayoutY() {
        // Returns baseY, the same value as getBaseY, not the centred curY.
        return baseY;
    }

    /**
     * 获取当前区域宽度
     */
    public final int getCurWidth() {
        return curWidth;
    }

    /**
     * 获取当前区域高度
     */
    public final int getCurHeight() {
        return curHeight;
    }

    /**
     * 获取X边切边宽度
     */
    final int getMarginX() {
        return marginX;
    }

    /**
     * 获取Y边切边宽度
     */
    final int getMarginY() {
        return marginY;
    }

    /**
     * 获取顶部封补宽度
     */
    public final int getPaddingTop() {
        return paddingTop;
    }

    /**
     * 获取底部封补宽度
     */
    final int getPaddingBottom() {
        return paddingBottom;
    }

    /**
     * 获取绘制锚标志
     */
    final int getAnchorFlags() {
        return anchorFlags;
    }

    /**
     * 设置所属文本区{@link TextBundle}
     */
    public final void setTextBundle(TextBundle bundle) {
        textBundle = bundle;
    }

    /**
     * 总是返回 0
     */
    public final int getDefaultOffset() {
        return 0;
    }

    /**
     * 设置控件所使用的平铺图{@link TileMap}
     * @param map 所使用的平铺图
     */
    public final void setTileMap(TileMap map) {
        // paintFrame reads the map without a null check, so a widget with a frame layout needs a
        // map set before painting.
        tileMap = map;
    }

    /**
     * 设置控件属性
     *
     * @param baseX              X坐标
     * @param xType              X参数类型
     * @param right              右侧留空
     * @param mXType             右侧留空参数类型
     * @param baseY              Y坐标
     * @param yType              Y参数类型
     * @param bottom             底部留空
     * @param hType              底部留空参数类型
     * @param marginXParam       X边界宽
     * @param marginYParam       Y边界宽
     * @param paddingTop         顶部封补宽
     * @param paddingBot         底部封补高
     * @param xAnchor            横向绘制锚
     * @param yAnchor            纵向绘制锚
     * @param layoutTypeParam    边框类型
     * @param growRight          未用
     * @param growDown           未用
     * @param widthType          未用
     * @param drawModeParam      绘图模式
     * @param r                  填充色R
     * @param g                  填充色G
     * @param b                  填充色B
     * @param selR               边框色R
     * @param selG               边框色G
     * @param selB               边框色B
     * @param textAlign          横向对齐
     * @param alignYMode         纵向对齐
     * @param imageIndex         图像编号
     * @param centered           是否居中
     * @param unused1            未用
     * @param operation          操作代码
     * @param unused2            未用
     */
    public final void configure(int baseX, int xType, int right, int mXType, int baseY, int yType,
                                int bottom, int hType,
                                int marginXParam, int marginYParam, int paddingTop, int paddingBot,
                                int xAnchor, int yAnchor, int layoutTypeParam,
                                int growRight, int growDown, int widthType,
                                int drawModeParam,
                                int r, int g, int b,
                                int selR, int selG, int selB,
                                int textAlign, int alignYMode, int imageIndex,
                                int centered, int unused1,
                                int operation, int unused2) {
        //设置绘制区域左上X坐标
        if (xType == 0) {
            // xType 0 means absolute pixels; any other value scales baseX through
            // GameUtil.percentOf against the screen width.
            this.baseX = baseX;
        } else {
            this.baseX = GameUtil.percentOf(baseX, GameScreen2.getWidth());
        }
        //设置绘制区域宽度
        if (mXType == 0) {
            // right is the gap to the right screen edge, not a width: with a 240-pixel screen,
            // baseX 10 and right 20 give baseWidth 210.
            baseWidth = GameScreen2.getWidth() - this.baseX - right;
        } else {
            baseWidth = GameScreen2.getWidth() - this.baseX - GameUtil.percentOf(right, GameScreen2.getWidth());
        }
        //设置绘制区域左上Y坐标
        if (yType == 0) {
            this.baseY = baseY;
        } else {
            // Vertical values are measured against a fixed height of 360, not a queried screen
            // height.
            this.baseY = GameUtil.percentOf(baseY, 360);
        }
        //设置绘制区域高度
        if (hType == 0) {
            // bottom is the gap to the bottom: baseY 40 and bottom 20 give 360 - 40 - 20 = 300.
            this.baseHeight = 360 - this.baseY - bottom;
        } else {
            this.baseHeight = 360 - this.baseY - GameUtil.percentOf(bottom, 360);
        }
        //设置边界
        this.marginX = marginXParam;
        this.marginY = marginYParam;
        //设置顶部封补高
        this.paddingTop = paddingTop;
        //设置底部封补高
        this.paddingBottom = paddingBot;
        //清空绘制锚
        anchorFlags = 0;
        //设置绘制锚(即设置对齐方式,无关坐标)
        //组织标志数
        switch (xAnchor) {
            // The bits match the MIDP Graphics anchors: HCENTER 1, LEFT 4, RIGHT 8, VCENTER 2, TOP
            // 16, BOTTOM 32. A value outside 0..2 adds no bit for that axis.
            case 0:
                anchorFlags |= 1;
                break;
            case 1:
                anchorFlags |= 4;
                break;
            case 2:
                anchorFlags |= 8;
                break;
        }

        switch (yAnchor) {
            case 0:
                anchorFlags |= 2;
                break;
            case 1:
                anchorFlags |= 16;
                break;
            case 2:
                anchorFlags |= 32;
                break;
        }
        //如果操作代码为 -2 或 -1
        if (operation == -2 || operation == -1) {
            // For -1 and -2, codeValue keeps whatever value it held before.
            pendingCode = operation;
        } else { //其他情况则记录操作值
            pendingCode = 0;
            // Any other operation, including 0, clears pendingCode and becomes the stored value.
            codeValue = operation;
        }
        //设置布局类型
        this.layoutType = layoutTypeParam;
        //计算对齐标志
        switch (textAlign) {
            // alignFlags is not cleared first, so a textAlign outside 0..2 keeps the previous
            // horizontal bits, and the vertical bit is ORed onto them.
            case 0:
                alignFlags = 1;
                break;
            case 1:
                alignFlags = 4;
                break;
            case 2:
                alignFlags = 8;
                break;
        }

        switch (alignYMode) {
            case 0:
                alignFlags |= 2;
                break;
            case 1:
                alignFlags |= 16;
                break;
            case 2:
                alignFlags |= 32;
                break;
        }
        //设置绘制模式
        this.drawMode = drawModeParam;
        //设置填充色
        fillColor = GameUtil.packRgb(r, g, b);
        //设置边框色
        borderColor = GameUtil.packRgb(selR, selG, selB);
        //设置所使用的图像
        this.imageIndex = imageIndex;
        //设置是否以居中方式显示
        this.centered = centered != 0;
    }

    /**
     * 推进动画帧
     */
    public static void advanceAnimation() {
        // Without a main map nothing advances, and frameIndex keeps its value.
        if (GameScreen2.mainMap == null) {
            return;
        }

        if (!animating) {
            // The idle phase steps sequence 6; when nextFrame yields 0, the frame is parked on the
            // last frame of sequence 6 instead of restarting.
            frameIndex = GameScreen2.mainMap.nextFrame(6, frameIndex, 0);
            if (frameIndex == 0) {
                frameIndex = GameScreen2.mainMap.cellFrames[6].length - 1;
            }
        } else {
            // The active phase steps sequence 7, and its end is detected the same way, by
            // nextFrame yielding 0.
            frameIndex = GameScreen2.mainMap.nextFrame(7, frameIndex, 0);
            if (frameIndex == 0) {
                // The flag and frame are reset before dispatch, so isAnimationDone already reports
                // true inside the handlers.
                animating = false;
                frameIndex = GameScreen2.mainMap.cellFrames[6].length - 1;
                // In state 4 the stored target goes to GameScreen.instance; otherwise the stored
                // animationAction runs on the menu, followed by processLayerAlt.
                if (GameScreen2.getState() == 4) {
                    GameScreen.instance.onMessageClosed(animationTarget);
                } else {
                    GameScreen2.getInstance().runAction(GameScreen2.menu, animationAction);
                    GameScreen2.getInstance().processLayerAlt(GameScreen2.menu);
                }
            }
        }
    }

    /**
     * 动画是否已结束
     */
    public static boolean isAnimationDone() {
        // True only while idle and parked on the last frame of sequence 6, or when there is no
        // main map at all.
        return (!animating && (GameScreen2.mainMap == null || frameIndex == GameScreen2.mainMap.cellFrames[6].length - 1));
    }

    /**
     * 在画板上绘制此控件
     * @param g  绘图上下文{@link Graphics}
     */
    public final void paint(Graphics g) {
        //设置剪辑区
        g.setClip(0, 0,
                GameScreen2.screenWidth, 360);
        //设置填充色为 #1B0836
        g.setColor(0x1B0836);
        //填充剪辑区
        g.fillRect(0, 0,
                GameScreen2.screenWidth, 360);
        //如果未设置所使用的平铺图则不做绘制
        if (tileMap == null) {
            // The clip reset and the 0x1B0836 fill over the full width by 360 run before this
            // check. A widget without a map still wipes the screen, and modes 3 to 5, which never
            // use the map, also stop here.
            return;
        }
        //获取当前区域左上角坐标
        int drawX = curX;
        int drawY = curY;
        //根据绘制模式进行操作
        switch (drawMode) {
            case 1:
                //如果当前图像索引合法
                if (imageIndex >= 0) {
                    //水平居中
                    if ((alignFlags & 1) != 0) {
                        // This picks the anchor point inside the current rectangle: with curX 20
                        // and curWidth 100, centring gives 70 and right alignment gives 120. The
                        // left and top bits leave the corner unchanged.
                        drawX += curWidth >> 1;
                    } else if ((alignFlags & 8) != 0) {
                        //右对齐
                        drawX += curWidth;
                    }
                    //垂直居中
                    if ((alignFlags & 2) != 0) {
                        drawY += curHeight >> 1;
                    } else if ((alignFlags & 32) != 0) {
                        //底对齐
                        drawY += curHeight;
                    }
                    int cell = imageIndex;
                    //如果当前处于动画中则偏移所绘制的图像索引
                    if (animating) {
                        // While the active phase runs, the next cell is drawn, using the shared
                        // static frameIndex, so every mode-1 widget animates in step.
                        cell++;
                    }
                    //重设剪辑区为绘制区
                    g.setClip(0, 0, GameScreen2.screenWidth, 360);
                    //绘制此控件
                    tileMap.drawCell(g, cell, frameIndex, 0, drawX, drawY, 0);
                    return;
                }
                // A negative imageIndex draws nothing beyond the background.
                break;
            case 2:
                //设置当前剪辑区为绘制区并保存原剪辑区
                clipToArea(g);
                if (imageIndex >= 0) {
                    //获取当前平铺图的指定图像的宽度和高度
                    int imgWidth = tileMap.getWidth2(imageIndex, 0x00);
                    int imgHeight = tileMap.getHeight2(imageIndex, 0x00);
                    //按YX次序填充矩形区域内的图像
                    for (int i = drawY; i  <=  drawY + curHeight; i+= imgHeight) {
                        for (int j = drawX; j  <=  drawX + curWidth; j += imgWidth) {
                            tileMap.drawCell(g, imageIndex, 0, 0x00, j, i, 0x00);
                        }
                    }
                }
                //恢复剪辑区
                restoreClip(g);
                return;
            // Modes 3 to 5 use the colours packed in configure; a drawMode outside 1..5 leaves
            // only the background.
            case 3:
                //设置填充颜色
                g.setColor(fillColor);
                //填充矩形区域
                g.fillRect(curX, curY, curWidth, curHeight);
                return;
            case 4:
                //填充垂直方向渐进色
                GameUtil.fillVerticalGradient(g, curX, curY, curWidth, curHeight,
                        fillColor, borderColor);
                return;
            case 5:
                //填充水平方向渐进色
                GameUtil.fillHorizontalGradient(g, curX, curY, curWidth, curHeight,
                        fillColor, borderColor);
                return;
        }
    }

    /**
     * 绘制控件框架
     * @param g 绘图上下文{@link Graphics}
     */
    public final void paintFrame(Graphics g) {
        //根据布局类型进行操作
        switch (layoutType) {
            // Type 1 tiles cell 1 along the top edge and cell 6 along the bottom edge, inside the
            // current rectangle's clip.
            case 1:
                //设置当前剪辑区为绘制区
                clipToArea(g);
                int cellWidth;
                //填充上下边界
                //如果使用的平铺图的1号图像有宽度
                if ((cellWidth = tileMap.getWidth2(1, 0)) > 0) {
                    int endX = curX + curWidth;
                    // The bound endX + cellWidth is exclusive: with curX 0, curWidth 100 and
                    // cellWidth 32, tiles land at 0, 32, 64, 96 and 128, and the clip cuts off the
                    // excess.
                    for (int i = curX; i < endX + cellWidth; i += cellWidth) {
                        //在上侧绘制控件边框
                        tileMap.drawCell(g, 1, 0, 0, i, curY, 0 );
                    }
                }
                //如果使用的平铺图的6号图像有宽度
                if ((cellWidth = tileMap.getWidth2(6, 0)) > 0) {
                    // The bottom row is placed at curY + curHeight, the clip's lower edge, so how
                    // much of it shows depends on how drawCell anchors cell 6.
                    int bottomY = curY + curHeight;
                    int endX = curX + curWidth;
                    for (int i = curX; i < endX + cellWidth; i += cellWidth) {
                        //在下侧绘制控件边框
                        tileMap.drawCell(g, 6, 0, 0, i, bottomY, 0);
                    }
                }
                //恢复剪辑区
                restoreClip(g);
                return;
            // Type 2 does the same vertically, with cell 3 at x = curX and cell 4 at x = curX +
            // curWidth.
            case 2:
                //设置当前剪辑区为绘制区
                clipToArea(g);
                int cellHeight;
                //填充左右边界
                //如果使用的平铺图的3号图像有高度
                if ((cellHeight = tileMap.getHeight2(3, 0)) > 0) {
                    int endY = curY + curHeight;
                    for (int i = curY; i < endY + cellHeight; i += cellHeight) {
                        //在左侧绘制控件边框
                        tileMap.drawCell(g, 3, 0, 0, curX, i, 0);
                    }
                }
                //如果使用的平铺图的4号图像有高度
                if ((cellHeight = tileMap.getHeight2(4, 0)) > 0) {
                    int rightX = curX + curWidth;
                    int endY = curY + curHeight;
                    for (int i = curY; i < endY + cellHeight; i += cellHeight) {
                        //在右侧绘制控件边框
                        tileMap.drawCell(g, 4, 0, 0, rightX, i, 0);
                    }
                }
                //恢复剪辑区
                restoreClip(g);
                return;
            // Type 3 sets no clip. It places corner cells 0, 2, 5 and 7, then fills each edge
            // between the corners.
            case 3:
                //填充边角
                //左上角
                tileMap.drawCell(g, 0, 0, 0, curX, curY, 0);
                //右上角
                tileMap.drawCell(g, 2, 0, 0, curX + curWidth, curY, 0);
                //左下角
                tileMap.drawCell(g, 5, 0, 0, curX, curY + curHeight, 0);
                //右下角
                tileMap.drawCell(g, 7, 0, 0, curX + curWidth, curY + curHeight, 0);

                int gapX;
                int gapY;
                int endGap;

                //填充上下边界
                //0号与2号图像的宽度为上边界两端的留空
                gapX = tileMap.getWidth2(0, 0);
                // The corner widths shorten the top run: with curX 0, curWidth 100, corner widths
                // 8 and 8, and cellWidth 16, endX is 84 and tiles land at 8, 24, 40, 56, 72 and
                // 88.
                endGap = tileMap.getWidth2(2, 0);
                //如果使用的平铺图的1号图像有宽度
                if ((cellWidth = tileMap.getWidth2(1, 0)) > 0) {
                    int endX = curX + curWidth - gapX - endGap;
                    for (int i = curX + gapX; i < endX + cellWidth; i += cellWidth) {
                        //在上侧绘制控件边框
                        tileMap.drawCell(g, 1, 0, 0, i, curY, 0);
                    }
                }

                //5号与7号图像的宽度为下边界两端的留空
                gapX = tileMap.getWidth2(5, 0);
                // The bottom run is trimmed by the widths of cells 5 and 7.
                endGap = tileMap.getWidth2(7, 0);
                //如果使用的平铺图的6号图像有宽度
                if ((cellWidth = tileMap.getWidth2(6, 0)) > 0) {
                    int bottomY = curY + curHeight;
                    int endX = curX + curWidth - gapX - endGap;
                    //在下侧绘制控件边框
                    for (int i = curX + gapX; i < endX + cellWidth; i += cellWidth ) {
                        //绘制控件边框
                        tileMap.drawCell(g, 6, 0, 0, i, bottomY, 0);
                    }
                }

                //填充左右边界
                //0号与5号图像的高度为左边界两端的留空
                gapY = tileMap.getHeight2(0 ,0);
                // The left run is trimmed by the heights of cells 0 and 5.
                endGap = tileMap.getHeight2(5, 0);
                //如果使用的平铺图的3号图像有高度
                if ((cellHeight = tileMap.getHeight2(3, 0)) > 0) {
                    int endY = curY + curHeight - gapY - endGap;
                    for (int i = curY + gapY; i < endY + cellHeight; i += cellHeight) {
                        //在左侧绘制控件边框
                        tileMap.drawCell(g, 3, 0, 0, curX, i, 0);
                    }
                }

                //2号与7号图像的高度为右边界两端的留空
                gapY = tileMap.getHeight2(2, 0);
                // The right run is trimmed by the heights of cells 2 and 7.
                endGap = tileMap.getHeight2(7, 0);
                //如果使用的平铺图的4号图像有高度
                if ((cellHeight = tileMap.getHeight2(4, 0)) > 0) {
                    int rightX = curX + curWidth;
                    int endY = curY + curHeight - gapY - endGap;
                    for (int i = curY + gapY; i < endY + cellHeight; i += cellHeight) {
                        //在右侧绘制控件边框
                        tileMap.drawCell(g, 4, 0, 0, rightX, i, 0);
                    }
                }
                // A layoutType outside 1..3 draws no frame.
                return;
        }
    }

    /**
     * 布局控件
     *
     * @param contentHeight 内容的高度
     * @param unusedArg 未使用的
     */
    public final void layout(int contentHeight, int unusedArg) {
        //如果此控件以居中方式布局
        if (centered) {
            //内容高度加上上下封补, 不超过绘制区域高度
            int clampedHeight = contentHeight + (paddingTop + paddingBottom);
            // The paddings count toward the height, and the result is capped at the base height.
            if (clampedHeight > baseHeight) {
                clampedHeight = baseHeight;
            }
            //控件纵向居中显示
            int offsetY = baseHeight - clampedHeight >> 1;

            //设置当前区域
            curX = baseX;
            curY = baseY + offsetY;
            curWidth = baseWidth;
            curHeight = clampedHeight;
        } else {
            //设置当前区域
            curX = baseX;
            // A non-centred widget copies the base rectangle and ignores contentHeight.
            curY = baseY;
            curWidth = baseWidth;
            curHeight = baseHeight;
        }
    }

    /**
     * 设置当前剪辑区为绘制区基于当前画布并保存原剪辑区
     * @param g 绘图上下文{@link Graphics}
     */
    private void clipToArea(Graphics g) {
        // The clip is saved into fields, so a second clipToArea before restoreClip loses the first
        // saved clip.
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        g.setClip(curX, curY, curWidth, curHeight);
    }

    /**
     * 将剪辑区恢复至当前画布的保存的原剪辑区
     * @param g 绘图上下文{@link Graphics}
     */
    private void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
}
