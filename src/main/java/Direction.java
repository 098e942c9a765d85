/**
 * Eight headings clockwise from UP as 0 to 7, plus IDLE as 8.
 */
public interface Direction {
	  byte UP = 0; 
	  byte IDLE=8;
	  byte UP_RIGHT = 1; 
	  byte RIGHT = 2; 
	  byte DOWN_RIGHT = 3; 
	  byte DOWN = 4; 
	  byte DOWN_LEFT = 5; 
	  byte LEFT = 6; 
	  byte UP_LEFT = 7;
}
