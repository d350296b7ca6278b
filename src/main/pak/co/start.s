N0,0,false
O21,false
M/m0.pak
6/town.s
