/*
 * Holds a zero-channel layout: an enable flag, the rectangle of each window on a 0 to 10000 scale,
 * and the channel shown in each window. Either parseParam overload fills these fields from a raw
 * parameter buffer. getChannelByPoint then uses them to map a point on that scale to a zero-based
 * channel. The sub-stream flag is set separately through setSupportSubStream.
 */
package com.belsalin.netsdk;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ZeroChannelConfig {

    boolean mbEnable;
    /**
     * One-based channel number per window, at the same index as its rectangle in mVideoSize; 0
     * marks an empty grid cell.
     */
    byte[] mVideoChannel;
    Rect[] mVideoSize;
    /**
     * 前端设备是否支持子码流
     */
    boolean mbSupportSubStream;

    ZeroChannelConfig() {}

    public boolean isEnableZeroChannel() {
        return mbEnable;
    }

    public boolean isSupportSubStream(){
        return mbSupportSubStream;
    }
    public Rect[] getAllVideoSize()
    {
        return mVideoSize;
    }

    public byte[] getVideoBelongstoChannel()
    {
        return mVideoChannel;
    }

    /**
     * Returns mVideoChannel minus one for the first rectangle containing the point, so an empty
     * cell (0) gives -1, the same as a miss or an unparsed config.
     */
    public int getChannelByPoint(int nX, int nY)
    {
        int nChannel = -1;
        if(mVideoSize == null ||mVideoChannel == null)
            return nChannel;
        for (int i = 0; i < mVideoSize.length; i++){
            if(mVideoSize[i].contains(nX, nY)){
                nChannel = mVideoChannel[i] - 1;
                break;
            }
        }

        return nChannel;
    }

    /**
     * Returns early, leaving every field unchanged, when byte 0 is zero; otherwise enables only if
     * bytes 4 to 4+nVideoCount-1 are all nonzero.
     */
    void parseParam(byte[] szParamBuf, int nVideoCount){

        if(szParamBuf[0] == 0)
        {
            return;
        }
        mbEnable = true;
        for (byte i = 0; i < nVideoCount; i++)
        {
            if(szParamBuf[4 + i] == 0)
            {
                mbEnable = false;
                break;
            }
        }

        if (!mbEnable)
        {
            return;
        }

        // Six windows use a fixed layout: one large window over the top-left two thirds, with five
        // small windows along the right side and the bottom.
        if(6==nVideoCount) //目前写死的有局限
        {
            mVideoChannel = new byte[]{1, 2, 3, 4, 5, 6};
            mVideoSize = new Rect[6];
            mVideoSize[0] = new Rect(0,0,6667, 6667);
            mVideoSize[1] = new Rect(6668,0,10000,3333);
            mVideoSize[2] = new Rect(6668,3334,10000,6667);
            mVideoSize[3] = new Rect(0,6668,3333,10000);
            mVideoSize[4] = new Rect(3334,6668,6667,10000);
            mVideoSize[5] = new Rect(6668,6668,10000,10000);
        }
        else {
            int nFullScale = 10000;
            // For example, 5 videos give a side of 3, so 9 cells of 3333 each, and cells 5 to 8
            // get channel 0.
            int nGridSide = (int) Math.ceil(Math.sqrt(nVideoCount));

            int nCellCount = nGridSide * nGridSide;

            int nPerVideoSize = nFullScale / nGridSide;

            mVideoSize = new Rect[nCellCount];
            mVideoChannel = new byte[nCellCount];

            int nIndex = 0;
            for(int i = 0; i < nGridSide; i++)
            {
                for (int j = 0; j < nGridSide; j++)
                {
                    if (nIndex < nVideoCount)
                    {
                        mVideoChannel[nIndex] = (byte)(nIndex + 1);
                    }
                    else
                    {
                        //空位置 写0
                        mVideoChannel[nIndex] = 0;
                    }
                    mVideoSize[nIndex] = new Rect();
                    // Adding i and j leaves a one-unit gap between cells; row 1, column 2 spans
                    // top 3334 to bottom 6666 and left 6668 to right 9999.
                    mVideoSize[nIndex].top = i * nPerVideoSize + i;
                    mVideoSize[nIndex].bottom = (i + 1) * nPerVideoSize;
                    mVideoSize[nIndex].left = j * nPerVideoSize + j;
                    mVideoSize[nIndex].right = (j + 1) * nPerVideoSize;
                    if (mVideoSize[nIndex].bottom > nFullScale)
                    {
                        mVideoSize[nIndex].bottom =nFullScale;
                    }
                    if (mVideoSize[nIndex].right > nFullScale)
                    {
                        mVideoSize[nIndex].right = nFullScale;
                    }
                    nIndex++;
                }
            }
        }

    }
    void parseParam(byte[] szParamBuf){
        // Requires at least 1180 bytes; the largest positive count, 127, reads shorts up to byte
        // 1171.
        if(szParamBuf == null || szParamBuf.length < 1180)
            return;
        ByteBuffer byteBuffer = ByteBuffer.wrap(szParamBuf);
        // Every getInt and getShort below reads little-endian.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // getInt reads bytes 0 to 3; the getShort calls below use absolute offsets, so the buffer
        // position doesn't affect them.
        mbEnable = byteBuffer.getInt() != 0;
        if(!mbEnable)
            return;

        // A signed byte, so values above 127 are negative and rejected.
        byte nVideoCount = szParamBuf[152 + 3];
        if(nVideoCount <= 0)
            return;
        mVideoChannel = new byte[nVideoCount];
        mVideoSize = new Rect[nVideoCount];
        int nPos = 152 + 4;
        for(byte i = 0; i < nVideoCount; i++){
            mVideoChannel[i] = szParamBuf[i + 4];
            mVideoSize[i] = new Rect();
            mVideoSize[i].left = byteBuffer.getShort(nPos);
            mVideoSize[i].top = byteBuffer.getShort(nPos + 2);
            // Each 8-byte record holds left, top, width and height, so width and height are added
            // to get right and bottom.
            mVideoSize[i].right = byteBuffer.getShort(nPos + 4) + mVideoSize[i].left;
            mVideoSize[i].bottom = byteBuffer.getShort(nPos + 6) + mVideoSize[i].top;
            nPos = nPos + 8;
        }
    }

    /**
     * Set apart from both parseParam overloads, which never change this flag.
     */
    void setSupportSubStream(boolean bSupport){
        mbSupportSubStream = bSupport;
    }
}
