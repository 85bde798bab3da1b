/**
 * Stores a platform's two endpoints and its motion state, and moves it one frame at a time.
 * computeBounds must run once after construction and before update. It orders the endpoints,
 * derives the bounds, the deltas and the slope in tenths, and sets up state for the movement type.
 * update then advances types 2, 6 and 5, reading and writing the shared GameCanvas.player. Types 2
 * and 6 bounce between their bounds with a 30-frame pause and carry an attached player by the
 * frame's displacement. Type 5 may call land on the player while it moves with a positive step.
 */
class MovingPlatform {
    int movementType;
    int speed;
    int startX;
    int startY;
    int endX;
    int endY;
    int deltaXTemp;
    int deltaX;
    int phaseOffset;
    int slopeOffset;
    int pauseTimer;
    int minX;
    int maxX;
    int slopeTenths;
    int minY;
    int maxY;
    int currentX;
    int currentY;
    int width;
    int height;
    int stepSize;
    int prevX;
    int prevY;
    int playerX;
    int playerY;
    MovingPlatform linkedPlatform;
    boolean[] visitedSegments = null;

    MovingPlatform(int movementType, int speed, int startX, int startY, int endX, int endY) {
        this.movementType=movementType;
        this.speed=speed;
        this.startX=startX;
        this.endX=endX;
        this.startY=startY;
        this.endY=endY;
    }

    void computeBounds() {
        minX=this.startX<this.endX?this.startX:this.endX;
        maxX=this.startX>this.endX?this.startX:this.endX;
        minY=this.startY<this.endY?this.startY:this.endY;
        maxY=this.startY>this.endY?this.startY:this.endY;
        if(this.movementType!=3&&this.movementType!=4&&this.startX>this.endX||(this.movementType==4||this.movementType==6)&&this.startY>this.endY) {
            deltaXTemp=this.startX;
            this.startX=this.endX;
            this.endX=deltaXTemp;
            deltaX=this.startY;
            this.startY=this.endY;
            this.endY=deltaX;
        }
        currentY=this.endY;
        stepSize=2;
        deltaXTemp=this.endX-this.startX;
        deltaX=this.endY-this.startY;
        slopeTenths=0;
        if(this.movementType==6) stepSize=2;
        if(this.movementType==0) {
            phaseOffset=6*this.speed;
            slopeTenths=deltaX*10/deltaXTemp;
            if(Math.abs((deltaX*100)/deltaXTemp)%10>=5) slopeTenths=slopeTenths+(deltaXTemp*deltaX>=0?1:-1);
            if(slopeTenths==2) phaseOffset=phaseOffset+1;
            if(slopeTenths==-2) phaseOffset=phaseOffset+2;
            slopeOffset=slopeTenths<0?slopeTenths+1:0;
            int segments=(this.endX-this.startX)/10;
            if((this.endX-this.startX)%10>0) segments=segments+1;
            visitedSegments=new boolean[segments];
            for(int i=0;i<segments;i++) visitedSegments[i]=false;
        }
        if(this.movementType==2) {
            if(deltaXTemp!=0) {
                slopeTenths=deltaX*10/deltaXTemp;
                if(Math.abs((deltaX*100)/deltaXTemp)%10>=5) slopeTenths=slopeTenths+(deltaXTemp*deltaX>=0?1:-1);
            }
            prevX=currentX=this.startX;
            prevY=currentY=this.startY;
            stepSize=2;
        }
        if(this.movementType==4) {
            phaseOffset=0;
            slopeTenths=0;
            if(deltaXTemp>0) {
                slopeTenths=1;
                phaseOffset=1;
            }
            if(deltaXTemp<0) {
                slopeTenths=-1;
                phaseOffset=2;
            }
        }
    }

    void update() {
        if(this.movementType==2) {
            if(pauseTimer>0) {
                pauseTimer--;
            } else {
                if(deltaXTemp!=0) {
                    currentX=currentX+stepSize;
                    currentY=this.startY+((currentX-this.startX)*slopeTenths)/10;
                    if(currentX<minX||currentX>maxX) {
                        stepSize=-stepSize;
                        pauseTimer=30;
                    }
                } else {
                    currentY=currentY+stepSize;
                    if(currentY<minY||currentY>maxY) {
                        stepSize=-stepSize;
                        pauseTimer=30;
                    }
                }
                if(GameCanvas.player.platform==this) {
                    GameCanvas.player.offsetX=(GameCanvas.player.x+currentX)-prevX;
                    GameCanvas.player.offsetY=(GameCanvas.player.y+currentY)-prevY;
                }
                prevX=currentX;
                prevY=currentY;
            }
        }
        if(this.movementType==6) {
            if(pauseTimer>0) {
                pauseTimer--;
            } else {
                currentY=currentY+stepSize;
                if(currentY-height-4<=minY||currentY>maxY) {
                    stepSize=-stepSize;
                    pauseTimer=30;
                }
                if(GameCanvas.player.platform==this) {
                    GameCanvas.player.offsetY=(GameCanvas.player.y+currentY)-prevY;
                }
                prevY=currentY;
            }
        }
        if(this.movementType==5) {
            currentY=currentY+stepSize;
            if(minY+10>currentY) stepSize=5;
            if(currentY>=maxY) stepSize=-2;
            playerX=GameCanvas.player.x;
            playerY=GameCanvas.player.y;
            if(stepSize>0&&(startX-(width>>1))-4<=playerX&&(startX+(width>>1))+4>=playerX&&playerY>=currentY&&playerY-15<currentY) {
                if(GameCanvas.gameState==0) GameCanvas.player.land();
            }
        }
    }
}
