package com.example.poleidoscope;

/**
 * Quadtree cell holding a pair of complex values. split() sets all four branches together.
 */
public class Node {
	public ComplexDouble[] g;   // Paire de complexes du noeud
	
	public Node branch00;  		// Noeud enfant 0/0
	public Node branch01; 		// Noeud enfant 0/1
	public Node branch10;		// Noeud enfant 1/0
	public Node branch11;		// Noeud enfant 1/1

	public short index;  		// Indice du noeud
	
	public Node(short index, ComplexDouble[] g) {
		branch00 = null;
		branch01 = null;
		branch10 = null;
		branch11 = null;
		
		this.index = index; 
		// Copies g[0] and g[1], so the caller's array must hold at least two entries.
		this.g = new ComplexDouble [2];
		this.g[0] = new ComplexDouble(g[0]);
		this.g[1] = new ComplexDouble(g[1]);
	}
	
	// Constructeur copie (sans les enfants)
	public Node(Node s) {
		branch01 = null;
		branch10 = null;
		branch11 = null;
		
		index = s.index;
		if(s.g != null) {
			g    = new ComplexDouble [2];
			g[0] = new ComplexDouble(s.g[0]);
			g[1] = new ComplexDouble(s.g[1]);
		}else g = null;
	}
	
	// Constructeur par défaut
	public Node() {
		branch00 = null;
		branch01 = null;
		branch10 = null;
		branch11 = null;
		index =  -1;
		g     = new ComplexDouble [2];
	}
	
	//Lookup - Algorithme de recherche récursif
	/**
	 *
	 * @param x Position X recherché
	 * @param y Position Y recherché
	 * @param level Niveau actuel de recherche
	 * @return retourne un noeud
	 */
	public Node lookup(int x, int y, int level) {
	    if ( level == 0 ) return this;
		else {
			// Only branch00 is checked, since split() fills all four branches at once. Reaching an
			// unsplit cell before level 0 gives null.
			if( branch00 == null ) return null;
			level--;
			// Bit level-1 of x picks the first branch digit and that of y the second. For example,
			// x=3, y=1 at level 2 goes to branch10 with (1, 1) at level 1.
			int left  = x >> level;
			int upper = y >> level;
			if( left % 2 == 0 && upper % 2 == 0 ) return branch00.lookup( x % ( 1 << level ), y % ( 1 << level ), level );
			else if( left % 2 == 0 ) return branch01.lookup( x % ( 1 << level ), y % ( 1 << level ), level );
			else if( upper % 2 == 0 ) return branch10.lookup( x % ( 1 << level ), y % ( 1 << level ), level );
			else return branch11.lookup( x % ( 1 << level ), y % ( 1 << level ), level );
		}
	}

	/**Divise le noeud en quatre enfants, le premier étant une copie du noeud
	 */
	public void split() {
		this.branch00 = new Node(this);
		this.branch01 = new Node();
		this.branch10  = new Node();
		this.branch11 = new Node();
	}
}
