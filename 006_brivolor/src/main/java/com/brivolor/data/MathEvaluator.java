/*
 * Evaluates an infix expression of whole numbers with + - * / ^ and parentheses, using two stacks
 * and a precedence table. The constructor splits the text into tokens and puts an end marker at
 * the bottom of the operator stack. getValue reads tokens through EvalTokenizer and hands each one
 * to processToken, which pushes operands or applies waiting operators through binaryOp. Errors are
 * printed to standard error, and evaluation goes on with 0 or another fallback value. The
 * tokenizer is a field, so getValue uses up the expression.
 */
package com.brivolor.data;

import java.util.Stack;
import java.util.StringTokenizer;

public class MathEvaluator

{
  /**
   * These type codes also index precTable, so their order must match the table's entries.
   */
  private static final int EOL = 0;
  private static final int VALUE = 1;
  private static final int OPAREN = 2;
  private static final int CPAREN = 3;
  private static final int EXP = 4;
  private static final int MULT = 5;
  private static final int DIV = 6;
  private static final int PLUS = 7;
  private static final int MINUS = 8;

  private MathEvaluator()
  {
  }

  private static class Precedence
  {
    public int inputSymbol;
    public int topOfStack;

    public Precedence(int inSymbol, int topSymbol)
    {
      inputSymbol = inSymbol;
      topOfStack = topSymbol;
    }
  }

  /**
   * Each entry is the input precedence and the on-stack precedence for the token type at that
   * index. An incoming operator applies stack operators while its input value is at most the top's
   * stack value. For 2-3-4, the second minus has input 1 <= stack 2, so 2-3 runs first. For 2^3^2,
   * the second ^ has input 6 > stack 5, so it is pushed and the right ^ runs first.
   */
  private static Precedence precTable[] =
      { new Precedence(0, -1),
        new Precedence(0, 0),
        new Precedence(100, 0),
        new Precedence(0, 99),
        new Precedence(6, 5),
        new Precedence(3, 4),
        new Precedence(3, 4),
        new Precedence(1, 2),
        new Precedence(1, 2)};

  private Stack opStack;
  private Stack postfixStack;
  private StringTokenizer str;

  private static class Token
  {

    public Token () {this(EOL);}

    public Token(int type)
    {
      this( type, new Double(0) );
    }
    public Token(int type,Double value)
    {
      this.type = type;
      this.value = value;
    }
    public int getType()
    {
      return type;
    }
    public Double getValue()
    {
      return value;
    }

    private int type = EOL;
    private Double value = new Double(0);
  }

  private static class EvalTokenizer
  {
    private StringTokenizer str;

    public EvalTokenizer(StringTokenizer tokenizer)
    {
      str = tokenizer;
    }

    public Token getToken()
    {
      if( !str.hasMoreTokens() ) return new Token( MathEvaluator.EOL );

      String s = str.nextToken();

      // Spaces come back as tokens because delimiters are returned, so they are skipped here.
      if( s.equals(" ") ) return getToken();
      if( s.equals("^") ) return new Token( MathEvaluator.EXP );
      if( s.equals("/") ) return new Token( MathEvaluator.DIV );
      if( s.equals("*") ) return new Token( MathEvaluator.MULT );
      if( s.equals("(") ) return new Token( MathEvaluator.OPAREN );
      if( s.equals(")") ) return new Token( MathEvaluator.CPAREN );
      if( s.equals("+") ) return new Token( MathEvaluator.PLUS );
      if( s.equals("-") ) return new Token( MathEvaluator.MINUS );
      double theValue;
      try
      {
        // A token such as 1.5 fails to parse and becomes EOL, which ends evaluation early.
        theValue = Long.parseLong( s );
      }
      catch( NumberFormatException e )
      {
        System.err.println("Parse error");
        return new Token( MathEvaluator.EOL );
      }
      return new Token( MathEvaluator.VALUE, new Double( theValue ) );
    }
  }

  public MathEvaluator( String s )
  {
    opStack = new Stack();
    postfixStack = new Stack();
    // The final true keeps operators, parentheses and spaces as tokens of their own.
    str = new StringTokenizer( s, "+*-/^() ", true );
    // This sentinel has a stack precedence of -1, below every input precedence, so no operator
    // ever applies it.
    opStack.push( new Integer( EOL ) );
  }

  public double getValue()
  {
    EvalTokenizer tok = new EvalTokenizer( str );

    for( ; ; )
    {
      Token lastToken = tok.getToken();
      processToken( lastToken );
      // The EOL token is processed before the loop ends, so all pending operators get applied.
      if( lastToken.getType() == EOL ) break;
    }

    if( postfixStack.isEmpty() )
    {
      System.err.println("Missing operand!");
      return 0.0;
    }
    double theResult = ((Double)postfixStack.pop()).doubleValue();
    // Extra operands mean there were too few operators; the topmost value is still returned.
    if( !postfixStack.isEmpty() )
      System.err.println("Warning: missing operators!");

    return theResult;
  }

  private void processToken( Token lastToken )
  {
    int topOp;
    int lastType = lastToken.getType();

    switch( lastType )
    {
      case VALUE:
        postfixStack.push( lastToken.getValue() );
        return;

      case CPAREN:
        // Applies operators until the matching open parenthesis, or until the bottom sentinel if
        // there is none.
        while( ( topOp = ( (Integer) opStack.peek() ).intValue() ) != OPAREN && topOp != EOL )
          binaryOp( topOp );
        if( topOp == OPAREN ) opStack.pop(); // get rid of opening paren
        else System.err.println("Missing open parenthesis");
        break;

      default: // General operator case
        while( precTable[lastType].inputSymbol <= precTable[ topOp =
               ( (Integer)opStack.peek() ).intValue() ].topOfStack )
          binaryOp( topOp );

        // Don't push the end-of-line marker
        if( lastType != EOL ) opStack.push( new Integer( lastType ) );
        break;

    }
  }

  private Double postfixPop()
  {
    if( postfixStack.isEmpty() )
    {
      System.err.println("Missing operand");
      return new Double(0);
    }
    return ((Double)postfixStack.pop());
  }

  /**
   * Computes the power by squaring; pow(3,5) gives 3*pow(3,4), then pow(9,2), pow(81,1), 81*1, so
   * 3*81=243. A zero base returns 0, even for 0^0.
   */
  private static Double pow( double x, double n )
  {
    if( x == 0 )
    {
      if( n == 0 ) System.err.println("0^0 is undefined");
      return new Double(0);
    }

    if( n < 0 )
    {
      System.err.println("Negative exponent");
      return new Double(0);
    }

    if( n == 0 ) return new Double(1);
    if( n % 2 == 0 ) return pow( x * x, n/2 );
    else
    {
      double rest = pow( x, n - 1 );
      double rtnVal = x * rest;
      return new Double( rtnVal );
    }
  }

  private void binaryOp( int topOp )
  {
    double rhs, lhs;

    // An open parenthesis left over at EOL arrives here; it is discarded, not applied.
    if( topOp == OPAREN )
    {
      System.err.println("Unbalanced parentheses");
      opStack.pop();
      return;
    }

    // The right operand is popped first because it was pushed last.
    rhs = postfixPop().doubleValue();
    lhs = postfixPop().doubleValue();
    if( topOp == EXP )
      postfixStack.push( pow( lhs, rhs ) );
    else if( topOp == PLUS )
      postfixStack.push( new Double(lhs + rhs) );
    else if( topOp == MINUS )
      postfixStack.push( new Double(lhs - rhs) );
    else if( topOp == MULT )
      postfixStack.push( new Double(lhs * rhs) );
    else if( topOp == DIV )
    {
      if( rhs != 0 )
        postfixStack.push( new Double(lhs / rhs) );
      else
      {
        System.err.println("Division by zero");
        // On division by zero, the left operand becomes the result.
        postfixStack.push( new Double(lhs) );
      }
    }

    // Removes the operator just applied, so the caller's peek loop sees the next one.
    opStack.pop();
  }

}
