package com.example.poleidoscope;

import java.util.Vector;

/**
 * 	Classe pour representer un polynome unitaire.
 * 	Il peut etre evalue depuis ses coefficients (coeff) ou depuis sa forme factorisee (roots).
 * <b>degree</b> est le degre du polynome (le nombre de racines)
 */
public class Polynomial {
	/*Coefficients du polynome unitaire : z^degree + coeff.get(degree-1) * z^(degree-1) + ... + coeff.get(0)*/
	public Vector<ComplexDouble> coeff;
	/*Racines. Utilisees dans la forme factorisee (z-roots.get(0)) * (z-roots.get(1)) * ... * (z-roots.get(degree-1))*/
	public Vector<ComplexDouble> roots;
	// Degre du polynome
	public int degree;
	
	public Polynomial()	{
		coeff  = new Vector<ComplexDouble>();
		roots  = new Vector<ComplexDouble>();
		degree = 0;
	}
	
	/*Ajoute une racine au polynome et met a jour les coefficients de maniere incrementale*/
	public int addRoot(ComplexDouble root) {
		roots.add(root);
		degree = degree+1;
		// coeff holds z^0..z^(degree-1) with the leading 1 implicit. The 1 put in the new top slot
		// stands for the old leading term while multiplying by (z - root). Adding 2 then 3 gives
		// [-2], then [6, -5], that is z^2 - 5z + 6.
		coeff.add(degree-1, new ComplexDouble(1));
		for (int i=degree-1; i>0; i--) {
			coeff.set(i, coeff.get(i-1).sub(root.mul(coeff.get(i))));
		}
		coeff.set(0, coeff.get(0).mul(root).mul(-1.));
		return 0;
	}

	/*Mise a jour des coefficients en fonction des racines (meme algorithme que addRoot)*/
	public int updateCoeff() {
		degree = roots.size();
		coeff.clear();
		// setSize fills the slots with null. Slot i is set to 1 at step i before the inner loop
		// reads it.
		coeff.setSize(degree);		
		for (int i=0; i<degree; i++) {
			coeff.set(i, new ComplexDouble(1));
			for (int j=i; j>0; j--) {
				coeff.set(j, coeff.get(j-1).sub(roots.get(i).mul(coeff.get(j))));
			}
			coeff.set(0, coeff.get(0).mul(roots.get(i)).mul(-1.));
		}
		return 0;
	}
	// Mise a jour des racines en fonction des coefficients (non implementee)
	public int updateRoots() {
		
		return 0;
	}
	// Evaluation de la forme coefficients z -> z^degree + coeff.get(degree-1) * z^(degree-1) + ... + coeff.get(0)
	public ComplexDouble evalFromCoeffAt(ComplexDouble z) {
		// Horner's scheme, starting from the implicit leading 1.
		ComplexDouble cply = new ComplexDouble(1);
		for (int i=1; i<=degree; i++) {
			cply = cply.muli(z);		
			cply.addi(coeff.get(degree-i));
		}
		return cply;
	}
	/**Evaluation de la forme factorisee
	 z->(z-roots.get(0)) * (z-roots.get(1)) * ... * (z-roots.get(degree-1))*/
	public ComplexDouble evalFromRootsAt(ComplexDouble z) {
		// The empty product is 1. degree must equal roots.size(), which addRoot and updateCoeff
		// keep.
		if (degree==0) return new ComplexDouble(1.);
		else return evalRec(0, degree-1, z);
	}

	/**Polynome symetrique elementaire d'ordre k des racines donnees.
	Calcule recursivement en retirant la premiere racine de la liste.*/
	private ComplexDouble symmPol(Vector<ComplexDouble> roots, int k) {
		if (roots==null) {
			if (k==0)   return new ComplexDouble(1.);  //   exponent 0 and no roots means 1
			else        return new ComplexDouble(0.);  //   exponent >0 and no roots means 0
		}
		else{
			int kk=roots.size();
			if(kk < k)   return new ComplexDouble(0.); //   kth term would need at least k roots
			else{
				if (k<0)    return new ComplexDouble(0.);
				if (k==0)   return new ComplexDouble(1.);
				if (kk==1)	return new ComplexDouble(roots.get(0).real, roots.get(0).imag);
				else        {
					Vector <ComplexDouble> tempRoots = new Vector<ComplexDouble>(roots);
					tempRoots.remove(0);
					// Uses e_k(r0..rn) = e_k(r1..rn) + r0*e_(k-1)(r1..rn) on a copy, leaving the
					// caller's vector intact. For {2, 3}, k=1 gives 5 and k=2 gives 6.
					return symmPol(tempRoots, k).add(roots.get(0).mul(symmPol(tempRoots, k-1)));
				}
			}
		}
	}

	/*Evalue recursivement le produit (z-roots.get(inf)) * ... * (z-roots.get(sup)) en le coupant en deux moities*/
	private ComplexDouble evalRec(int inf, int sup, ComplexDouble z){
		// Requires inf <= sup.
		if (inf==sup) return z.sub(roots.get(inf));
		else {
			int middle = (inf+sup)/2;
			return evalRec(inf, middle, z).mul(evalRec(middle+1, sup, z));
		}
	}



	// Evaluation de la derivee d'ordre order en z
	public ComplexDouble evalDerivAt(int order, ComplexDouble z) {
		if( order==0 ) return evalFromRootsAt(z);
		if( order>degree ) return new ComplexDouble(0.);

		// The leading term's factor is degree!/(degree-order)! and coefficient i gets
		// i!/(i-order)!, while terms below order drop out. Order 0 uses roots but higher orders
		// use coeff, so coeff must be current. For z^2 - 5z + 6, order 1 yields 2z - 5.
		double coef = 1;
		for (int j=0; j<order; j++) coef = coef*(degree-j);
		ComplexDouble cply = new ComplexDouble(coef);
		for (int i=degree-1; i>=order; i--) {
			cply = cply.muli(z);
			coef = 1;
			for (int j=0; j<order; j++) coef = coef*(i-j);
			cply.addi(coeff.get(i).mul(coef));
		}
		return cply;
	}
}
