/*
 * Background loading step that, for state 4, builds the shared SALight data in three guarded
 * stages: first the image arrays, then the board grids, tables, random generator and two stored
 * 32-bit values, then 28 sprite images. Each stage first checks whether its data already exists,
 * so a repeated run skips work that is already done. Each step increments loadProgress. Whatever
 * the state, run then sets state to 1, clears the loading flag, enters the current state and
 * clears the selection.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public class ResourceLoader extends Thread {
    public void run() {
        // Only state 4 has work to do; any other state goes straight to the finishing steps after
        // the switch.
        switch (SALight.getState()) {
            case 4:
                SALight.loadProgress++;
                // All 39 imageFlags are set to true before initImages runs, and imagesChanged is
                // reset to false afterwards.
                if (SALight.images == null) {
                    SALight.images = new Image[39];
                    SALight.imageFlags = new boolean[39];
                    for (int i = 0; i < 39; ++i) {
                        SALight.imageFlags[i] = true;
                    }
                    SALight.initImages();
                    SALight.imagesChanged = false;
                }
                if (SALight.grid == null) {
                    // Across this stage loadProgress rises by 4.
                    SALight.loadProgress++;
                    SALight.grid = new int[8][8];
                    SALight.sideGrid = new int[2][8];
                    SALight.setMainTable(new int[64][10]);
                    SALight.setAuxTable(new int[15][5]);
                    SALight.random = new Random();
                    SALight.recordValue3 = 0;
                    // A missing record leaves the value at 0, and so does a record shorter than 4
                    // bytes.
                    if (SALight.hasRecord(3)) {
                        byte[] data = SALight.readRecord(3);
                        // little-endian 32-bit value
                        if (data.length >= 4) {
                            // (b + 256) % 256 maps a signed byte to 0..255, so -1 becomes 255;
                            // bytes {1, 0, 0, 0} give 1 and {0, 0, 0, 1} give 16777216, and a last
                            // byte of 128 or more makes the int negative.
                            SALight.recordValue3 = (data[3] + 256) % 256 << 24 | (data[2] + 256) % 256 << 16 | (data[1] + 256) % 256 << 8 | (data[0] + 256) % 256;
                        } else {
                            SALight.recordValue3 = 0;
                        }
                    }
                    SALight.recordValue4 = 0;
                    if (SALight.hasRecord(4)) {
                        byte[] data = SALight.readRecord(4);
                        if (data.length >= 4) {
                            SALight.recordValue4 = (data[3] + 256) % 256 << 24 | (data[2] + 256) % 256 << 16 | (data[1] + 256) % 256 << 8 | (data[0] + 256) % 256;
                        } else {
                            SALight.recordValue4 = 0;
                        }
                    }
                    SALight.loadProgress++;
                    SALight.loadProgress++;
                    SALight.finishSetup();
                    SALight.loadProgress++;
                }
                // Slot 27 is the last slot the loop fills, so a non-null value there shows that an
                // earlier run completed this stage.
                if (SALight.spriteImages[27] == null) {
                    // Each pass loads 14 images, and pass i fills slot base + i from
                    // readResource(i + 1, id). Resource 34 lands in slots 0 and 1, resource 35 in
                    // slots 2 and 3, and so on up to resource 33 in slots 26 and 27. The two
                    // passes add 28 to loadProgress.
                    for (int i = 0; i < 2; ++i) {
                        byte[] imageData = SALight.readResource(i + 1, 34);
                        SALight.spriteImages[0 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 35);
                        SALight.spriteImages[2 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 36);
                        SALight.spriteImages[4 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 37);
                        SALight.spriteImages[6 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 38);
                        SALight.spriteImages[8 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 25);
                        SALight.spriteImages[10 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 26);
                        SALight.spriteImages[12 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 27);
                        SALight.spriteImages[14 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 28);
                        SALight.spriteImages[16 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 29);
                        SALight.spriteImages[18 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 30);
                        SALight.spriteImages[20 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 31);
                        SALight.spriteImages[22 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 32);
                        SALight.spriteImages[24 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                        imageData = SALight.readResource(i + 1, 33);
                        SALight.spriteImages[26 + i] = Image.createImage(imageData, 0, imageData.length);
                        ++SALight.loadProgress;
                    }
                    System.gc();
                }
                // Once loading ends, resourceCache is dropped and the collector is asked to
                // reclaim it along with the decoded byte arrays.
                SALight.resourceCache = null;
                System.gc();
                break;
        }
        // These steps run for every state, so even a run with nothing to load ends with state 1,
        // loading off and no selection.
        SALight.state = 1;
        SALight.setLoading(false);
        SALight.enterState(SALight.getState());
        SALight.setSelection(-1);
    }
    
}
