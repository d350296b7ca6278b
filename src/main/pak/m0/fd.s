H野外
3/5.m,/t.i,false,1
02,5
\0,3,2,6,/town.s
I
y
